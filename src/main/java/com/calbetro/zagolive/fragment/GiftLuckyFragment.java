/*
 * Shows the gifts requested with the "Lucky" filter in a four-column grid and loads them
 * cache-first. onCreateView builds the adapter before calling fetchGifts(false), which shows any
 * cached list and requests fresh data only when the cache is no longer valid. refreshData calls
 * fetchGifts(true) to bypass that check. A tapped gift is passed to a host implementing
 * GiftPopularFragment.OnGiftSelectedListener, and "Lucky" is used as both the cache key and the
 * request filter.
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

public class GiftLuckyFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private GiftAdapter adapter;
    /**
     * The adapter keeps this list, so updates clear and refill it in place and then call
     * notifyDataSetChanged.
     */
    private List<GiftItem> giftList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_lucky, container, false);

        recyclerView = view.findViewById(R.id.rvAllGifts);
        progressBar = view.findViewById(R.id.progressBar);
        setupRecyclerView();
        fetchGifts(false);

        return view;
    }

    /**
     * Forces a network request even when the cache is valid; cached gifts are still displayed
     * while it runs.
     */
    public void refreshData() {
        fetchGifts(true);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // Taps are forwarded only when the host implements the listener; otherwise nothing
        // happens.
        adapter = new GiftAdapter(giftList, giftItem -> {
            if (getActivity() instanceof GiftPopularFragment.OnGiftSelectedListener) {
                ((GiftPopularFragment.OnGiftSelectedListener) getActivity()).onGiftSelected(giftItem);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void fetchGifts(boolean force) {
        SVGAManager cacheManager = SVGAManager.getInstance(getContext());
        List<GiftItem> cached = cacheManager.getGifts("Lucky");
        // Cached gifts appear at once even if stale, and they hide the spinner.
        if (cached != null) {
            giftList.clear();
            giftList.addAll(cached);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        // A valid cache ends the call here unless force is set.
        if (!force && cacheManager.isCacheValid("Lucky"))
            return;

        // The spinner appears only when the grid has nothing in it.
        if (giftList.isEmpty()) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        ApiService service = ApiClient.getInstance(getContext()).getApiService();
        service.getGifts(1, 50, "Lucky").enqueue(new Callback<GiftListResponse>() {
            @Override
            public void onResponse(Call<GiftListResponse> call, Response<GiftListResponse> response) {
                // Ignores responses that arrive after the fragment is detached, because the views
                // and Toast need a context.
                if (!isAdded() || getContext() == null) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<GiftItem> gifts = response.body().getData();
                    // Null data keeps the current list, while an empty list replaces it and is
                    // cached.
                    if (gifts != null) {
                        giftList.clear();
                        giftList.addAll(gifts);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        cacheManager.putGifts("Lucky", gifts);
                    }
                } else if (giftList.isEmpty()) {
                    Toast.makeText(getContext(), "Failed to load gifts", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GiftListResponse> call, Throwable t) {
                if (!isAdded() || getContext() == null) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Log.e("GiftLuckyFragment", "Error fetching gifts", t);
                // Errors are always logged, and the user is told only when no gifts are visible.
                if (giftList.isEmpty()) {
                    Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
