/*
 * Reuses TopGiftersChildFragment's list, empty view and response handling, swapping in the hosts
 * request and the host row mode.
 */
package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.adaptar.LeaderboardAdapter;
import com.calbetro.zagolive.network.LeaderboardApi;
import com.calbetro.zagolive.network.model.LeaderboardModels;

import retrofit2.Call;

/** Top hosts board, with each host's live time and days. */
public class TopHostsChildFragment extends TopGiftersChildFragment {

    @Override
    protected Call<LeaderboardModels.Response> request(LeaderboardApi api) {
        // Called once from the parent's onCreateView.
        return api.hosts();
    }

    @Override
    protected int mode() {
        return LeaderboardAdapter.MODE_HOST;
    }
}
