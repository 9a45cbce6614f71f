/*
 * Declares Retrofit endpoints under monitor/. Three are reads: a paged block list, a search, and
 * one user's status. A fourth fetches the monitor/me record. Three POST actions cover ban, unban
 * and block removal. Each POST action takes a free-form map as its body, so the caller decides
 * every key that is sent.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.ApiModels;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MonitorApi {

    /**
     * q and page travel as query parameters. Retrofit leaves a null q out of the URL entirely.
     */
    @GET("monitor/blocks")
    Call<ApiModels.MonitorBlockResponse> blocks(@Query("q") String q,
                                                 @Query("page") int page);

    @GET("monitor/search")
    Call<ApiModels.MonitorSearchResponse> search(@Query("q") String q);

    @GET("monitor/user/{id}")
    Call<ApiModels.MonitorUserStatus> user(@Path("id") String userId);

    @GET("monitor/me")
    Call<ApiModels.MonitorMeResponse> me();

    /**
     * The id fills the {id} path segment, and Retrofit URL-encodes it. ban and unban share the
     * same path shape and differ only in the final segment.
     */
    @POST("monitor/user/{id}/ban")
    Call<ApiModels.SimpleResponse> ban(@Path("id") String userId,
                            @Body Map<String, Object> body);
    @POST("monitor/user/{id}/unban")
    Call<ApiModels.SimpleResponse> unban(@Path("id") String userId,
                              @Body Map<String, Object> body);

    @POST("monitor/blocks/{id}/remove")
    Call<ApiModels.SimpleResponse> removeBlock(@Path("id") String blockId,
                                    @Body Map<String, Object> body);
}
