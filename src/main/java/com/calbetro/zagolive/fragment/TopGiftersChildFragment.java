/*
 * Shows one leaderboard whose request and row mode come from request() and mode(), which
 * subclasses override to show another board on the same screen. onCreateView sets up the list with
 * an adapter in mode() first, then enqueues request() and submits the merged rows when the
 * response arrives.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.LeaderboardAdapter;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.LeaderboardApi;
import com.calbetro.zagolive.network.model.LeaderboardModels;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Top gifters board: the top rows then the rest, in one list. TopHostsChildFragment shows hosts. */
public class TopGiftersChildFragment extends Fragment {

    /**
     * Created once per view in onCreateView; the response callback submits rows to it.
     */
    private LeaderboardAdapter adapter;
    private RecyclerView list;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_gifters_child_fragment, container, false);
        list = view.findViewById(R.id.boardListId);
        empty = view.findViewById(R.id.boardEmptyId);
        adapter = new LeaderboardAdapter(mode());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        request(ApiClient.get(requireContext()).create(LeaderboardApi.class))
                .enqueue(new Callback<LeaderboardModels.Response>() {
                    @Override public void onResponse(Call<LeaderboardModels.Response> c,
                                                     Response<LeaderboardModels.Response> r) {
                        if (!isAdded()) return;
                        // Top entries come first, then the rest; either part may be missing and
                        // then adds no rows.
                        List<LeaderboardModels.Entry> rows = new ArrayList<>();
                        if (r.isSuccessful() && r.body() != null) {
                            if (r.body().top != null) rows.addAll(r.body().top);
                            if (r.body().list != null) rows.addAll(r.body().list);
                        }
                        adapter.submit(rows);
                        // The empty view shows when both parts were missing or empty, or the
                        // response was unsuccessful.
                        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    @Override public void onFailure(Call<LeaderboardModels.Response> c, Throwable t) {
                        // A network failure leaves the adapter as it was and only shows the empty
                        // view.
                        if (isAdded()) empty.setVisibility(View.VISIBLE);
                    }
                });
        return view;
    }

    /**
     * Default board: the gifters list.
     */
    protected Call<LeaderboardModels.Response> request(LeaderboardApi api) {
        return api.gifters();
    }

    /**
     * Default row mode for gifters; TopHostsChildFragment returns MODE_HOST.
     */
    protected int mode() {
        return LeaderboardAdapter.MODE_PLAIN;
    }
}
