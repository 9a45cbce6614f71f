/*
 * Declares Retrofit endpoints for the PK feature, all under pk/. They cover listing lives, sending
 * a direct challenge or a random request, and handling invites (list, accept, reject, cancel).
 * They also read state, request a seat, end a session, and fetch a peer token. Most calls name the
 * caller's room, either through a roomId query parameter or a RoomOnlyRequest body.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.PkModels;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PkApi {

    /**
     * The Java parameter is named excludeRoomId, but it is sent as the roomId query parameter. q
     * is optional, and Retrofit omits it when null.
     */
    @GET("pk/lives")
    Call<PkModels.LivesResponse> lives(@Query("roomId") String excludeRoomId,
                                       @Query("q") String q);

    @POST("pk/challenge")
    Call<PkModels.ChallengeResponse> challenge(@Body PkModels.ChallengeRequest body);

    @POST("pk/random")
    Call<PkModels.RandomResponse> random(@Body PkModels.RandomRequest body);

    @GET("pk/invites")
    Call<PkModels.InvitesResponse> invites(@Query("roomId") String roomId);

    /**
     * Of the three invite actions, only accept returns a full StateResponse. reject and cancel
     * return only a SimpleResponse.
     */
    @POST("pk/invites/{id}/accept")
    Call<PkModels.StateResponse> accept(@Path("id") String inviteId,
                                        @Body PkModels.RoomOnlyRequest body);

    @POST("pk/invites/{id}/reject")
    Call<PkModels.SimpleResponse> reject(@Path("id") String inviteId,
                                         @Body PkModels.RoomOnlyRequest body);

    @POST("pk/invites/{id}/cancel")
    Call<PkModels.SimpleResponse> cancel(@Path("id") String inviteId,
                                         @Body PkModels.RoomOnlyRequest body);

    @GET("pk/state")
    Call<PkModels.StateResponse> state(@Query("roomId") String roomId);

    @POST("pk/seat-request")
    Call<PkModels.SimpleResponse> seatRequest(@Body PkModels.SeatRequestBody body);

    @POST("pk/end")
    Call<PkModels.SimpleResponse> end(@Body PkModels.RoomOnlyRequest body);

    @GET("pk/peer-token")
    Call<PkModels.PeerTokenResponse> peerToken(@Query("roomId") String roomId);
}
