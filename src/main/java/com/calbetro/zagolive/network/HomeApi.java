/*
 * Retrofit declaration of a single parameterless GET that returns the slider response.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.SliderModels;

import retrofit2.Call;
import retrofit2.http.GET;

/** GET /sliders — slider images. */
public interface HomeApi {
    @GET("sliders")
    Call<SliderModels.Response> sliders();
}
