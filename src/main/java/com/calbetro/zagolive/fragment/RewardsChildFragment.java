/*
 * Shows two leaderboards on one screen, rewardable gifters and rewardable hosts, each in its own
 * list with its own empty view. show() builds a fresh adapter for one list and enqueues that
 * board's request. The two requests run independently, so one board can fill while the other stays
 * empty.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

/** Rewards tab: the gifters and the hosts in line for this period's rewards. */
public class RewardsChildFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rewards_child, container, false);
        LeaderboardApi api = ApiClient.get(requireContext()).create(LeaderboardApi.class);
        // Gifters use LeaderboardAdapter's plain mode and hosts its host mode.
        show(view, R.id.rewardGiftersListId, R.id.rewardGiftersEmptyId, api.rewardableGifters(),
                LeaderboardAdapter.MODE_PLAIN);
        show(view, R.id.rewardHostsListId, R.id.rewardHostsEmptyId, api.rewardableHosts(),
                LeaderboardAdapter.MODE_HOST);
        return view;
    }

    /** Fills one board; the top rows come first. */
    private void show(View root, int listId, int emptyId, Call<LeaderboardModels.Response> call, int mode) {
        RecyclerView list = root.findViewById(listId);
        View empty = root.findViewById(emptyId);
        LeaderboardAdapter adapter = new LeaderboardAdapter(mode);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        call.enqueue(new Callback<LeaderboardModels.Response>() {
            @Override public void onResponse(Call<LeaderboardModels.Response> c, Response<LeaderboardModels.Response> r) {
                if (!isAdded()) return;
                // Rows are the top entries followed by the rest, e.g. 3 top and 7 others give 10
                // rows with the top 3 first; a missing part adds nothing.
                List<LeaderboardModels.Entry> rows = new ArrayList<>();
                if (r.isSuccessful() && r.body() != null) {
                    if (r.body().top != null) rows.addAll(r.body().top);
                    if (r.body().list != null) rows.addAll(r.body().list);
                }
                adapter.submit(rows);
                // An unsuccessful response or an empty body yields no rows, which shows the empty
                // view.
                empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<LeaderboardModels.Response> c, Throwable t) {
                // On failure the adapter keeps its empty start state and only the empty view is
                // shown.
                if (isAdded()) empty.setVisibility(View.VISIBLE);
            }
        });
    }
}
