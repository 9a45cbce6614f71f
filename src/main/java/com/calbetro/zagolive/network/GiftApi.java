/*
 * Retrofit declarations for fetching the gift catalog and sending a gift; the paths resolve
 * against the client's base URL.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.GiftModels;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface GiftApi {

    @GET("gifts")
    Call<GiftModels.Catalog> catalog();

    @POST("gifts/send")
    Call<GiftModels.SendResponse> send(@Body GiftModels.SendRequest request);
}
