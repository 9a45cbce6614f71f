/*
 * Shows the gifts requested with the "Luxury" filter in a four-column grid and loads them
 * cache-first. onCreateView sets up the adapter and then calls fetchGifts(false), which shows any
 * cached list and contacts the server only when the cache is no longer valid. refreshData passes
 * true so a request is always sent. A tapped gift is handed to a host implementing
 * GiftPopularFragment.OnGiftSelectedListener, and "Luxury" serves as both the cache key and the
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

public class GiftLuxuryFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private GiftAdapter adapter;
    /**
     * The adapter holds this list, so refreshes clear and refill it in place and then notify the
     * adapter.
     */
    private List<GiftItem> giftList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_luxury, container, false);

        recyclerView = view.findViewById(R.id.rvAllGifts);
        progressBar = view.findViewById(R.id.progressBar);
        setupRecyclerView();
        fetchGifts(false);

        return view;
    }

    /**
     * Always sends a request, while any cached gifts stay on screen until the response arrives.
     */
    public void refreshData() {
        fetchGifts(true);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // Selection reaches the host only if it implements the listener; otherwise the tap has no
        // effect.
        adapter = new GiftAdapter(giftList, giftItem -> {
            if (getActivity() instanceof GiftPopularFragment.OnGiftSelectedListener) {
                ((GiftPopularFragment.OnGiftSelectedListener) getActivity()).onGiftSelected(giftItem);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void fetchGifts(boolean force) {
        SVGAManager cacheManager = SVGAManager.getInstance(getContext());
        List<GiftItem> cached = cacheManager.getGifts("Luxury");
        // Stale cached gifts are still shown right away and hide the spinner.
        if (cached != null) {
            giftList.clear();
            giftList.addAll(cached);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        // Without force, a valid cache means no request is sent.
        if (!force && cacheManager.isCacheValid("Luxury"))
            return;

        // The spinner appears only when there is nothing in the grid.
        if (giftList.isEmpty()) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        ApiService service = ApiClient.getInstance(getContext()).getApiService();
        service.getGifts(1, 50, "Luxury").enqueue(new Callback<GiftListResponse>() {
            @Override
            public void onResponse(Call<GiftListResponse> call, Response<GiftListResponse> response) {
                // Drops late responses after the fragment is detached, since the Toast and views
                // need an attached context.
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
                        cacheManager.putGifts("Luxury", gifts);
                    }
                } else if (giftList.isEmpty()) {
                    Toast.makeText(getContext(), "Failed to load gifts", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GiftListResponse> call, Throwable t) {
                if (!isAdded() || getContext() == null) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Log.e("GiftLuxuryFragment", "Error fetching gifts", t);
                // The exception is always logged, but the user sees a message only when no gifts
                // are shown.
                if (giftList.isEmpty()) {
                    Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
