/*
 * Shows the gifts of one category in a four-column grid and lets the user pick a gift and a
 * quantity of 1, 10, 20 or 50 to send. newInstance stores the category id and name as arguments,
 * and onCreate reads them back before onCreateView wires the views, listeners and adapter and then
 * calls fetchGifts. fetchGifts shows any list cached under the category name at once, stops if
 * that cache is still valid, and otherwise requests the category by id and caches what comes back.
 * A grid tap sets currentSelectedGift, which the send button passes with selectedQuantity to a
 * hosting Voice_room_Activity.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Voice_room_Activity;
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

public class DynamicGiftFragment extends Fragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_CATEGORY_ID = "category_id";
    private static final String ARG_CATEGORY_NAME = "category_name";

    /**
     * If no arguments were set, categoryId stays 0 and categoryName stays null; the id goes into
     * the server request and the name is the cache key.
     */
    private int categoryId;
    private String categoryName;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private GiftAdapter adapter;
    /**
     * The adapter is built with this list, so fetchGifts refills it with clear and addAll and then
     * notifies the adapter instead of assigning a new list.
     */
    private List<GiftItem> giftList = new ArrayList<>();
    /**
     * Null until a grid item is tapped; while it is null the send button only shows a toast.
     */
    private GiftItem currentSelectedGift;
    private TextView q1, q10, q20, q50;
    private ImageView btnSendGift;
    /**
     * Starts at 1 before any quantity view is tapped, even though no view is highlighted at that
     * point.
     */
    private int selectedQuantity = 1;

    private View noDataLayout;

    public static DynamicGiftFragment newInstance(int categoryId, String categoryName) {
        DynamicGiftFragment fragment = new DynamicGiftFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_CATEGORY_NAME, categoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt(ARG_CATEGORY_ID);
            categoryName = getArguments().getString(ARG_CATEGORY_NAME);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_popular, container, false);

        recyclerView = view.findViewById(R.id.rvAllGifts);
        progressBar = view.findViewById(R.id.progressBar);
        noDataLayout = view.findViewById(R.id.noDataLayout);

        q1 = view.findViewById(R.id.quantity_1Id);
        q10 = view.findViewById(R.id.quantity_10Id);
        q20 = view.findViewById(R.id.quantity_20Id);
        q50 = view.findViewById(R.id.quantity_50Id);
        btnSendGift = view.findViewById(R.id.btnSendGift);

        // fetchGifts runs last so the adapter and views it updates already exist when cached data
        // is shown.
        setupQuantityListeners();
        setupRecyclerView();
        fetchGifts(false);

        return view;
    }

    private void setupQuantityListeners() {
        // One listener serves all four quantity views: it clears every background, highlights the
        // tapped view and maps its id to a count. For example, tapping quantity_20Id leaves only
        // that view with selected_circle_bg and sets selectedQuantity to 20.
        View.OnClickListener quantityListener = v -> {
            if (q1 != null) q1.setBackgroundResource(0);
            if (q10 != null) q10.setBackgroundResource(0);
            if (q20 != null) q20.setBackgroundResource(0);
            if (q50 != null) q50.setBackgroundResource(0);

            v.setBackgroundResource(R.drawable.selected_circle_bg);

            int id = v.getId();
            if (id == R.id.quantity_1Id) {
                selectedQuantity = 1;
            } else if (id == R.id.quantity_10Id) {
                selectedQuantity = 10;
            } else if (id == R.id.quantity_20Id) {
                selectedQuantity = 20;
            } else if (id == R.id.quantity_50Id) {
                selectedQuantity = 50;
            }
        };

        if (q1 != null)
            q1.setOnClickListener(quantityListener);
        if (q10 != null)
            q10.setOnClickListener(quantityListener);
        if (q20 != null)
            q20.setOnClickListener(quantityListener);
        if (q50 != null)
            q50.setOnClickListener(quantityListener);

        // Sending needs a selected gift. The gift and quantity are forwarded only when the host is
        // Voice_room_Activity; with any other host the tap does nothing.
        if (btnSendGift != null) {
            btnSendGift.setOnClickListener(v -> {
                if (currentSelectedGift != null) {
                    if (getActivity() instanceof Voice_room_Activity) {
                        ((Voice_room_Activity) getActivity()).onGiftSelectedWithQuantity(currentSelectedGift,
                                selectedQuantity);
                    }
                } else {
                    Toast.makeText(getContext(), "Please select a gift first", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // A tap records the gift for the send button first, then also tells the host if it
        // implements GiftPopularFragment.OnGiftSelectedListener.
        adapter = new GiftAdapter(giftList, giftItem -> {
            currentSelectedGift = giftItem;
            if (getActivity() instanceof GiftPopularFragment.OnGiftSelectedListener) {
                ((GiftPopularFragment.OnGiftSelectedListener) getActivity()).onGiftSelected(giftItem);
            }
        });
        recyclerView.setAdapter(adapter);

        // Stops parent views from taking over touch gestures so the grid can scroll inside a
        // scrolling container; returning false still lets the RecyclerView handle the event
        // itself.
        recyclerView.setOnTouchListener((v, event) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
    }

    /**
     * When force is true, the network request is made even if the cache is still valid; here it is
     * only called with false.
     */
    private void fetchGifts(boolean force) {
        SVGAManager cacheManager = SVGAManager.getInstance(getContext());
        // A cached list is shown right away even if it is stale, so the user sees something while
        // a refresh runs.
        List<GiftItem> cached = cacheManager.getGifts(categoryName);
        if (cached != null) {
            giftList.clear();
            giftList.addAll(cached);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        if (!force && cacheManager.isCacheValid(categoryName))
            return;

        // The spinner appears only when there is nothing to show, so a refresh over cached items
        // runs without it.
        if (giftList.isEmpty()) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        ApiService service = ApiClient.getInstance(getContext()).getApiService();
        // The call runs asynchronously; the callback below replaces the list when the response
        // arrives.
        service.getGiftsByCategory(categoryId, 1, 100, 0).enqueue(new Callback<GiftListResponse>() {
            @Override
            public void onResponse(Call<GiftListResponse> call, Response<GiftListResponse> response) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                // Only a successful HTTP response with a body whose success flag is true changes
                // the list; any other response just hides the spinner.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<GiftItem> gifts = response.body().getData();
                    giftList.clear();
                    if (gifts != null)
                        giftList.addAll(gifts);

                    // An empty result, including null data, swaps the grid for noDataLayout, and
                    // the next non-empty result swaps them back.
                    if (giftList.isEmpty()) {
                        if (noDataLayout != null) noDataLayout.setVisibility(View.VISIBLE);
                        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
                    } else {
                        if (noDataLayout != null) noDataLayout.setVisibility(View.GONE);
                        if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    // The server data is cached as received, even when it is null or empty.
                    cacheManager.putGifts(categoryName, gifts);
                }
            }

            @Override
            public void onFailure(Call<GiftListResponse> call, Throwable t) {
                if (!isAdded() || getContext() == null) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Failed to load gifts", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
