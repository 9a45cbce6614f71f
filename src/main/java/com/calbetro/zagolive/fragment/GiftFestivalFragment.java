/*
 * Shows the gifts requested with the "Festival" filter in a four-column grid and loads them
 * cache-first. onCreateView builds the adapter and then calls fetchGifts(false), which shows any
 * cached list and asks the server only when the cache is no longer valid. refreshData calls
 * fetchGifts(true) to skip that validity check. A tapped gift goes to the host activity when it
 * implements GiftPopularFragment.OnGiftSelectedListener, and the same "Festival" string is used as
 * both the cache key and the request filter.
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

public class GiftFestivalFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private GiftAdapter adapter;
    /**
     * The adapter is built with this list, so the list is refilled in place with clear and addAll
     * and the adapter is notified after each change.
     */
    private List<GiftItem> giftList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_festival, container, false);

        recyclerView = view.findViewById(R.id.rvAllGifts);
        progressBar = view.findViewById(R.id.progressBar);

        setupRecyclerView();
        fetchGifts(false);

        return view;
    }

    /**
     * Always makes a network request, although cached items are still shown first while it runs.
     */
    public void refreshData() {
        fetchGifts(true);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // Selection is forwarded only when the host implements the listener; otherwise a tap does
        // nothing.
        adapter = new GiftAdapter(giftList, giftItem -> {
            if (getActivity() instanceof GiftPopularFragment.OnGiftSelectedListener) {
                ((GiftPopularFragment.OnGiftSelectedListener) getActivity()).onGiftSelected(giftItem);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void fetchGifts(boolean force) {
        SVGAManager cacheManager = SVGAManager.getInstance(getContext());
        List<GiftItem> cached = cacheManager.getGifts("Festival");
        // Cached gifts are shown immediately even if stale, and they hide the spinner.
        if (cached != null) {
            giftList.clear();
            giftList.addAll(cached);
            if (adapter != null)
                adapter.notifyDataSetChanged();
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        // Without force, a valid cache ends the load here and no request is made.
        if (!force && cacheManager.isCacheValid("Festival"))
            return;

        // The spinner appears only when no cached items are shown.
        if (giftList.isEmpty()) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        ApiService service = ApiClient.getInstance(getContext()).getApiService();
        service.getGifts(1, 50, "Festival").enqueue(new Callback<GiftListResponse>() {
            @Override
            public void onResponse(Call<GiftListResponse> call, Response<GiftListResponse> response) {
                // Skips the callback if the fragment was detached while the request was running,
                // because the Toast needs a context.
                if (!isAdded() || getContext() == null) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<GiftItem> gifts = response.body().getData();
                    // Null data leaves the current list as it is, while an empty list replaces it
                    // and is cached.
                    if (gifts != null) {
                        giftList.clear();
                        giftList.addAll(gifts);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        cacheManager.putGifts("Festival", gifts);
                    }
                } else if (giftList.isEmpty()) {
                    Toast.makeText(getContext(), "Failed to load gifts", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GiftListResponse> call, Throwable t) {
                if (!isAdded() || getContext() == null) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                Log.e("GiftFestivalFragment", "Error fetching gifts", t);
                // Network failures are always logged, but the user sees a toast only when the grid
                // is empty.
                if (giftList.isEmpty()) {
                    Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
