/*
 * Declares Retrofit endpoints for social lists and friend actions. Every list decodes into
 * PeopleResponse and pages through a page query parameter. The followers, following and visitors
 * lists are keyed by a user id in the path. The four friend actions all return
 * FriendStateResponse, so callers can update the relationship shown from any of them.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.ApiModels;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PeopleApi {

    /**
     * The user id fills {id}; the same id with different pages walks one list.
     */
    @GET("users/{id}/followers")
    Call<ApiModels.PeopleResponse> followers(@Path("id") String userId, @Query("page") int page);

    @GET("users/{id}/following")
    Call<ApiModels.PeopleResponse> following(@Path("id") String userId, @Query("page") int page);

    @GET("users/{id}/visitors")
    Call<ApiModels.PeopleResponse> visitors(@Path("id") String userId, @Query("page") int page);

    @GET("friends")
    Call<ApiModels.PeopleResponse> friends(@Query("page") int page);

    @GET("friends/requests")
    Call<ApiModels.PeopleResponse> friendRequests(@Query("page") int page);

    /**
     * Returns only a count, not a page of people.
     */
    @GET("friends/requests/count")
    Call<ApiModels.CountResponse> friendRequestCount();

    /**
     * Unlike the other lists, this one also takes a search string q. When q is null, Retrofit
     * omits it from the URL.
     */
    @GET("users/online")
    Call<ApiModels.PeopleResponse> online(@Query("page") int page,
                                          @Query("q") String q);


    @POST("friends/{id}/request")
    Call<ApiModels.FriendStateResponse> friendRequest(@Path("id") String userId);

    @POST("friends/{id}/accept")
    Call<ApiModels.FriendStateResponse> friendAccept(@Path("id") String userId);

    @POST("friends/{id}/decline")
    Call<ApiModels.FriendStateResponse> friendDecline(@Path("id") String userId);

    /**
     * Unfriending is an HTTP DELETE on the friend resource, while the other three friend actions
     * are POSTs to named sub-paths.
     */
    @DELETE("friends/{id}")
    Call<ApiModels.FriendStateResponse> unfriend(@Path("id") String userId);

}
