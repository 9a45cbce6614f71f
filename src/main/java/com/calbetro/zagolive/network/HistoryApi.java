/*
 * Retrofit declaration for the paged live history list; month, page, size and type go as query
 * parameters, and Retrofit omits any String one passed as null.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.HistoryModels;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** GET /history/live — list of live show history. */
public interface HistoryApi {
    @GET("history/live")
    Call<HistoryModels.LiveHistoryResponse> live(
            @Query("month") String month,
            @Query("page") int page,
            @Query("size") int size,
            @Query("type") String type
    );
}
