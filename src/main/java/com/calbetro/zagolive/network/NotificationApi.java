/*
 * Declares Retrofit endpoints for the notification feed. There is a paged list that takes page and
 * limit as query parameters, an unread-count read, and a POST with no body that marks every
 * notification as read.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.NotificationModels;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NotificationApi {

    @GET("notifications")
    Call<NotificationModels.ListResponse> list(
            @Query("page")  int page,
            @Query("limit") int limit);

    @GET("notifications/unread-count")
    Call<NotificationModels.CountResponse> unreadCount();

    @POST("notifications/read-all")
    Call<NotificationModels.SimpleResponse> readAll();
}
