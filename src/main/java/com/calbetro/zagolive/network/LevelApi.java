/*
 * Declares a single Retrofit endpoint: a parameterless GET of levels/me that decodes into
 * MyLevelResponse.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.ApiModels;

import retrofit2.Call;
import retrofit2.http.GET;

public interface LevelApi {

    @GET("levels/me")
    Call<ApiModels.MyLevelResponse> mine();
}
