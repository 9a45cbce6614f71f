/*
 * Declares three Retrofit calls for withdrawals: two GETs that return info and history, and one
 * POST that sends a request body; each returns a Call that does nothing until it is executed or
 * enqueued.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.WithdrawModels;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * نداءات السحب: المعلومات، تقديم طلب، السجل.
 */
public interface WithdrawApi {

    @GET("withdraw/info")
    Call<WithdrawModels.InfoResponse> info();

    @POST("withdraw/request")
    Call<WithdrawModels.RequestResponse> request(@Body WithdrawModels.WithdrawRequestBody body);

    @GET("withdraw/history")
    Call<WithdrawModels.HistoryResponse> history();
}
