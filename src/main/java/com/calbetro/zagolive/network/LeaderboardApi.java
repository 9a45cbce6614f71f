/*
 * Declares six Retrofit GET endpoints for leaderboards, one per ranked group, all under
 * leaderboard/. None takes a parameter and all decode into the same LeaderboardModels.Response, so
 * callers can switch endpoints without changing how they handle the response.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.LeaderboardModels;

import retrofit2.Call;
import retrofit2.http.GET;

public interface LeaderboardApi {

    @GET("leaderboard/gifters")
    Call<LeaderboardModels.Response> gifters();

    @GET("leaderboard/rewardable-gifters")
    Call<LeaderboardModels.Response> rewardableGifters();

    @GET("leaderboard/hosts")
    Call<LeaderboardModels.Response> hosts();

    @GET("leaderboard/rewardable-hosts")
    Call<LeaderboardModels.Response> rewardableHosts();

    @GET("leaderboard/agencies")
    Call<LeaderboardModels.Response> agencies();

    @GET("leaderboard/resellers")
    Call<LeaderboardModels.Response> resellers();
}
