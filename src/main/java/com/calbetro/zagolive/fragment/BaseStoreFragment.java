/*
 * Loads store items of one category page by page from the store list endpoint and shows them in a
 * two-column grid, with pull-to-refresh and load-more on scroll. Subclasses supply the layout and
 * the category, and onCreateView binds the views, builds the adapter and starts the first refresh.
 * Fetch callbacks change storeItemList in place, then notify the adapter. currentPage, isLoading
 * and isLastPage decide when the scroll listener asks for another page, and requestGeneration lets
 * a refresh discard callbacks from requests started before it.
 */
package com.calbetro.zagolive.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.StoreFrameAdapter;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.StoreItem;
import com.calbetro.zagolive.network.room.model.StoreResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseStoreFragment extends Fragment {

    protected static final String TAG = "BaseStoreFragment";

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected LinearLayout noDataLayout;
    protected StoreFrameAdapter adapter;
    protected Context context;

    /**
     * Handed to the adapter at setup; fetch callbacks clear or extend this same list object and
     * then call notifyDataSetChanged.
     */
    protected List<StoreItem> storeItemList = new ArrayList<>();

    /**
     * Page number sent with each request, starting at 1; the scroll listener increments it before
     * a load-more request, and a failed load-more decrements it again.
     */
    protected int currentPage = 1;
    protected boolean isLoading = false;
    protected boolean isLastPage = false;
    /**
     * Incremented by each refresh; every callback compares the value it captured with this one and
     * returns at once when a newer refresh has started.
     */
    private int requestGeneration = 0;

    protected abstract int getLayoutResId();
    protected abstract String getCategory();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        // The hosting activity is used as context so setupRecyclerView can check whether it
        // listens for purchases.
        context = requireActivity();
        initUI(view);
        setupRecyclerView();
        // The first load goes through the refresh path, which resets paging before the request.
        fetchStoreItems(true);
        return view;
    }

    protected void initUI(View view) {
        recyclerView        = view.findViewById(R.id.recyclerViewId);
        swipeRefreshLayout  = view.findViewById(R.id.swipeRefreshLayoutId);
        noDataLayout        = view.findViewById(R.id.noDataLayoutId);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                fetchStoreItems(true);
            });
        }
    }

    protected void setupRecyclerView() {
        // Without a list in the layout no adapter is created, which is why later adapter calls
        // check for null.
        if (recyclerView == null) return;

        adapter = new StoreFrameAdapter(context, storeItemList);

        // Purchase events reach the activity only when it implements the listener; otherwise no
        // listener is set.
        if (context instanceof StoreFrameAdapter.OnPurchaseSuccessListener) {
            adapter.setOnPurchaseSuccessListener(
                    (StoreFrameAdapter.OnPurchaseSuccessListener) context);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can start a load-more.
                if (dy > 0) {
                    int visibleItemCount     = layoutManager.getChildCount();
                    int totalItemCount       = layoutManager.getItemCount();
                    int pastVisibleItems     = layoutManager.findFirstVisibleItemPosition();

                    // Fires when the last item is in view and nothing is loading, e.g. 6 children
                    // visible from position 14 with 20 items gives 20 >= 20, so the next page is
                    // requested.
                    if (!isLoading && !isLastPage &&
                            (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        currentPage++;
                        fetchStoreItems(false);
                    }
                }
            }
        });
    }

    protected void fetchStoreItems(boolean isRefresh) {
        if (isRefresh) {
            // Makes any request still in flight stale, so its late response cannot add an old page
            // to the refreshed list.
            requestGeneration++;
            currentPage = 1;
            isLastPage  = false;
            if (adapter != null) adapter.clearSelections();
        }

        isLoading = true;

        if (isRefresh && swipeRefreshLayout != null) {
            // Posted to the view's queue rather than set directly, which also covers the first
            // call made from onCreateView.
            swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(true));
        }

        // Captured for the callbacks to compare against requestGeneration.
        final int generation = requestGeneration;
        Map<String, Object> body = new HashMap<>();
        body.put("category", getCategory());
        body.put("page",     currentPage);
        // Page size is fixed at 20 items per request.
        body.put("limit",    20);

        ApiClient.getInstance(context)
                .getApiService()
                .getStoreList(body)
                .enqueue(new Callback<StoreResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<StoreResponse> call,
                                           @NonNull Response<StoreResponse> response) {
                        // A response from before a later refresh is ignored entirely, leaving
                        // loading state and paging to the newer request.
                        if (generation != requestGeneration) return;
                        isLoading = false;
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                        if (response.isSuccessful() && response.body() != null) {
                            StoreResponse storeResponse = response.body();

                            if (storeResponse.getSuccess()) {
                                // The old items are cleared only once a successful refresh
                                // response arrives, so they stay on screen while refreshing.
                                if (isRefresh) storeItemList.clear();
                                List<StoreItem> newData = storeResponse.getData();

                                if (newData != null && !newData.isEmpty()) {
                                    storeItemList.addAll(newData);
                                    if (adapter != null) adapter.notifyDataSetChanged();

                                    if (storeResponse.getPagination() != null) {
                                        // e.g. currentPage 3 with totalPages 3 sets isLastPage,
                                        // which stops further scroll loads.
                                        isLastPage = (currentPage >=
                                                storeResponse.getPagination().getTotalPages());
                                    }
                                } else if (isRefresh) {
                                    // An empty first page marks the end; an empty later page
                                    // leaves isLastPage as it was.
                                    isLastPage = true;
                                }
                            } else if (!isRefresh) {
                                // Undoes the scroll listener's increment so the next scroll
                                // requests the same page again.
                                currentPage--;
                            }
                        } else if (!isRefresh) {
                            currentPage--;
                        }

                        toggleEmptyState();
                    }

                    @Override
                    public void onFailure(@NonNull Call<StoreResponse> call,
                                          @NonNull Throwable t) {
                        if (generation != requestGeneration) return;
                        isLoading = false;
                        // Same rollback as in onResponse, so a failed load-more can be retried by
                        // scrolling.
                        if (!isRefresh) currentPage--;
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);

                        Log.e(TAG, "onFailure ["
                                + getCategory() + "]: " + t.getMessage());
                        android.widget.Toast.makeText(
                                context,
                                "Failed to load " + getCategory() + "s",
                                android.widget.Toast.LENGTH_SHORT).show();

                        toggleEmptyState();
                    }
                });
    }

    /**
     * Shows the no-data view when the list is empty and hides it otherwise; the list itself is set
     * visible in both cases.
     */
    protected void toggleEmptyState() {
        if (noDataLayout == null || recyclerView == null) return;

        boolean isEmpty = storeItemList.isEmpty();
        noDataLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
}
