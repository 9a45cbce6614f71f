/*
 * Shows the "Popular" gift category as a four-column grid. It fills the grid first from the
 * SVGAManager cache, then from a network call unless the cache is valid and no refresh is forced.
 * giftList is the one list shared with GiftAdapter: each load clears and refills it in place and
 * then notifies the adapter. A tap on a gift goes to the host activity only when that activity
 * implements OnGiftSelectedListener.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.GiftAdapter;
import com.calbetro.zagolive.model.GiftItem;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.ApiService;
import com.calbetro.zagolive.network.room.model.GiftListResponse;
import com.calbetro.zagolive.utils.SVGAManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gift Popular Tab - Displays all gifts with gift_category type="Popular"
 */
public class GiftPopularFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private GiftAdapter adapter;
    /**
     * Handed to GiftAdapter by reference and only mutated with clear/addAll, never reassigned, so
     * the adapter always reads the current contents.
     */
    private List<GiftItem> giftList = new ArrayList<>();

    /**
     * Implemented by the host activity to receive the tapped gift; if the activity does not
     * implement it, taps are dropped.
     */
    public interface OnGiftSelectedListener {
        void onGiftSelected(GiftItem gift);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_popular, container, false);
        recyclerView = view.findViewById(R.id.rvAllGifts);
        progressBar = view.findViewById(R.id.progressBar);
        setupRecyclerView();
        // The first load respects the cache, so no request is made while the cached Popular list
        // is still valid.
        fetchGifts(false);
        return view;
    }

    /**
     * Forces a network request even when the cache is valid; any cached items are still shown
     * first, so the grid is not blank while waiting.
     */
    public void refreshData() {
        fetchGifts(true);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new GiftAdapter(giftList, gift -> {
            // Checked at tap time; after detach getActivity() is null, instanceof is false, and
            // the tap is ignored.
            if (getActivity() instanceof OnGiftSelectedListener) {
                ((OnGiftSelectedListener) getActivity()).onGiftSelected(gift);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void fetchGifts(boolean forceRefresh) {
        SVGAManager cacheManager = SVGAManager.getInstance(getContext());
        String categoryType = "Popular";

        // 1. Check cache first
        List<GiftItem> cachedGifts = cacheManager.getGifts(categoryType);
        // Null means there is no cache entry; an empty cached list still counts and clears the
        // grid.
        if (cachedGifts != null) {
            giftList.clear();
            giftList.addAll(cachedGifts);
            if (adapter != null) adapter.notifyDataSetChanged();
            
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // 2. If cache is valid and not forcing refresh, skip API call
        if (!forceRefresh && cacheManager.isCacheValid(categoryType)) {
            return;
        }

        // 3. Fetch from API
        if (giftList.isEmpty() && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ApiService apiService = ApiClient.getInstance(getContext()).getApiService();
        // Requests page 1 with a page size of 50; no later pages are fetched.
        apiService.getGifts(1, 50, categoryType).enqueue(new Callback<GiftListResponse>() {
            @Override
            public void onResponse(Call<GiftListResponse> call, Response<GiftListResponse> response) {
                // The reply can arrive after the fragment is detached; the views and the Toast
                // need an attached fragment and a non-null context.
                if (!isAdded() || getContext() == null) return;
                
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                
                // Success needs three things: an HTTP 2xx status, a non-null body, and the body's
                // own success flag.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<GiftItem> newGifts = response.body().getData();
                    // A null data list leaves both the displayed items and the cache as they were.
                    if (newGifts != null) {
                        giftList.clear();
                        giftList.addAll(newGifts);
                        if (adapter != null) adapter.notifyDataSetChanged();
                        
                        // Update cache
                        cacheManager.putGifts(categoryType, newGifts);
                    }
                } else {
                    // The error toast only appears when the grid is empty; a failed refresh over
                    // cached items is silent.
                    if (giftList.isEmpty()) {
                        Toast.makeText(getContext(), "Failed to load gifts", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GiftListResponse> call, Throwable t) {
                if (!isAdded() || getContext() == null) return;
                
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Log.e("GiftPopularFragment", "Error fetching gifts", t);
                if (giftList.isEmpty()) {
                    Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
