/*
 * Declares Retrofit endpoints for official channels: a summary across channels, a paged list for
 * one channel, and a mark-read POST. In the last two calls the channel string fills the {channel}
 * path segment, so listing and marking read must use the same value.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.OfficialModels;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OfficialApi {

    @GET("official/summary")
    Call<OfficialModels.SummaryResponse> summary();

    @GET("official/{channel}")
    Call<OfficialModels.ListResponse> list(@Path("channel") String channel,
                                           @Query("page") int page);

    @POST("official/{channel}/read")
    Call<ApiModels.SimpleResponse> markRead(@Path("channel") String channel);
}
