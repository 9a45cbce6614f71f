/*
 * Declares the room, voice-room, follow, membership, admin, seat and invite calls as a Retrofit
 * interface, so each method only describes an HTTP request and returns a Call that the caller must
 * execute or enqueue. Paths are relative to the base URL of the Retrofit instance that builds the
 * interface. The {id}, {index} and {requestId} placeholders are filled from the @Path arguments,
 * and @Body objects are serialized by that instance's converter. Several write calls reuse one
 * request type, KickMemberRequest, as the body for kicking, blocking and admin changes. No state
 * is held here, and any order between calls such as join, heartbeat and leave is left to callers.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.DebugFlagRequest;
import com.calbetro.zagolive.network.model.RoomModels;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Mobile room endpoints. */
public interface RoomApi {

    // ─── rooms ────────────────────────────────────────────────────────────────
    @GET("rooms") Call<RoomModels.RoomListResponse> list(
            @Query("type") String type, @Query("page") int page, @Query("limit") int limit);

    /** List rooms filtered by type and kind. */
    @GET("rooms") Call<RoomModels.RoomListResponse> listKind(
            @Query("type") String type, @Query("kind") String kind,
            @Query("page") int page, @Query("limit") int limit);

    /**
     * Returns the same RoomSession type as join and enterVoiceRoom, so callers can handle a
     * created room and a joined room through one path.
     */
    @POST("rooms") Call<RoomModels.RoomSession> create(@Body RoomModels.CreateRoomRequest body);

    // ─── voice rooms ──────────────────────────────────────────────────────────
    /** Enter the voice room. */
    @POST("rooms/voice/enter") Call<RoomModels.RoomSession> enterVoiceRoom();

    /** Voice-seat plans offered by the server. */
    @GET("rooms/voice/seat-plans") Call<RoomModels.SeatPlansResponse> voiceSeatPlans();

    /** Poll the server gift ticker for gifts after the given marker. */
    @GET("rooms/gift-ticker") Call<RoomModels.GiftTickerResponse> giftTicker(
            @Query("after") String after);

    /** The viewer's current voice room. */
    @GET("rooms/voice/mine") Call<RoomModels.MyVoiceRoom> myVoiceRoom();

    // ─── follow ───────────────────────────────────────────────────────────────
    @POST("users/{userId}/follow") Call<RoomModels.FollowResponse> follow(@Path("userId") String userId);
    /**
     * Same path as follow but with DELETE; both return FollowResponse, so one handler can process
     * either result.
     */
    @DELETE("users/{userId}/follow") Call<RoomModels.FollowResponse> unfollow(@Path("userId") String userId);

    /**
     * roomId is placed in the path as given; a null value makes Retrofit reject the call when it
     * is built, so no request is sent.
     */
    @GET("rooms/{id}") Call<RoomModels.RoomDetail> detail(@Path("id") String roomId);

    /**
     * Unlike create, the room is chosen by the path, and the body carries only the JoinRoomRequest
     * details.
     */
    @POST("rooms/{id}/join") Call<RoomModels.RoomSession> join(
            @Path("id") String roomId, @Body RoomModels.JoinRoomRequest body);

    @GET("rooms/{id}/participants") Call<RoomModels.ParticipantsResponse> participants(
            @Path("id") String roomId);

    @POST("rooms/{id}/heartbeat") Call<RoomModels.HeartbeatResponse> heartbeat(@Path("id") String roomId);

    @POST("rooms/{id}/renew-token") Call<RoomModels.TokenResponse> renewToken(@Path("id") String roomId);

    @POST("rooms/{id}/reveal") Call<ApiModels.SimpleResponse> reveal(@Path("id") String roomId);

    @POST("rooms/{id}/leave") Call<ApiModels.SimpleResponse> leave(@Path("id") String roomId);

    /**
     * The body is a free-form map rather than a model class, so its keys are whatever the caller
     * puts in.
     */
    @POST("rooms/{id}/end") Call<ApiModels.SimpleResponse> end(
            @Path("id") String roomId, @Body Map<String, Object> body);

    // ─── members ──────────────────────────────────────────────────────────────
    @GET("rooms/{id}/members") Call<RoomModels.MemberListResponse> members(
            @Path("id") String roomId, @Query("page") int page, @Query("limit") int limit);

    /**
     * The member is named in a KickMemberRequest; blockUser, unblockUser, addAdmin and removeAdmin
     * reuse the same request type.
     */
    @POST("rooms/{id}/members/kick") Call<RoomModels.KickMemberResponse> kickMember(
            @Path("id") String roomId, @Body RoomModels.KickMemberRequest body);

    /**
     * The block list takes no room id, unlike the members and admins lists.
     */
    @GET("rooms/blocked") Call<RoomModels.BlockListResponse> blockedUsers();

    /**
     * The block target comes only from the body; there is no room id in the path.
     */
    @POST("rooms/blocked/add") Call<RoomModels.SetBlockedResponse> blockUser(
            @Body RoomModels.KickMemberRequest body);

    @POST("rooms/blocked/remove") Call<RoomModels.SetBlockedResponse> unblockUser(
            @Body RoomModels.KickMemberRequest body);

    // ─── admins ───────────────────────────────────────────────────────────────
    @GET("rooms/{id}/admins") Call<RoomModels.AdminListResponse> admins(@Path("id") String roomId);

    /**
     * addAdmin and removeAdmin differ only in the final path segment; both return
     * SetAdminResponse.
     */
    @POST("rooms/{id}/admins/add") Call<RoomModels.SetAdminResponse> addAdmin(
            @Path("id") String roomId, @Body RoomModels.KickMemberRequest body);

    @POST("rooms/{id}/admins/remove") Call<RoomModels.SetAdminResponse> removeAdmin(
            @Path("id") String roomId, @Body RoomModels.KickMemberRequest body);

    // ─── room lock ────────────────────────────────────────────────────────────
    @POST("rooms/{id}/lock-room") Call<RoomModels.LockRoomResponse> lockRoom(
            @Path("id") String roomId, @Body RoomModels.LockRoomRequest body);

    // ─── stage / mic seats ────────────────────────────────────────────────────
    @POST("rooms/{id}/seats/join") Call<RoomModels.SeatResponse> joinSeat(
            @Path("id") String roomId, @Body RoomModels.JoinSeatRequest body);

    /** Take a specific seat by index. */
    @POST("rooms/{id}/seats/{index}/take") Call<RoomModels.SeatResponse> takeSeat(
            @Path("id") String roomId, @Path("index") int index,
            @Body RoomModels.JoinSeatRequest body);

    /**
     * Leaving needs no seat index, unlike mute, lock and kick, which name the seat in the path.
     */
    @POST("rooms/{id}/seats/leave") Call<RoomModels.SeatResponse> leaveSeat(@Path("id") String roomId);

    /** A seated user sets their own mute state. */
    @POST("rooms/{id}/seats/self-mute") Call<ApiModels.SimpleResponse> selfMute(
            @Path("id") String roomId, @Body RoomModels.SeatActionRequest body);

    /**
     * index is an int written into the path as text, e.g. index 3 gives rooms/{id}/seats/3/mute.
     */
    @POST("rooms/{id}/seats/{index}/mute") Call<RoomModels.SeatResponse> muteSeat(
            @Path("id") String roomId, @Path("index") int index, @Body RoomModels.SeatActionRequest body);

    @POST("rooms/{id}/seats/{index}/lock") Call<RoomModels.SeatResponse> lockSeat(
            @Path("id") String roomId, @Path("index") int index, @Body RoomModels.SeatActionRequest body);

    @POST("rooms/{id}/seats/{index}/kick") Call<RoomModels.SeatResponse> kickSeat(
            @Path("id") String roomId, @Path("index") int index);

    /** Set the caller's seat video state. */
    @POST("rooms/{id}/seats/video") Call<ApiModels.SimpleResponse> setVideo(
            @Path("id") String roomId, @Body RoomModels.SeatActionRequest body);

    @POST("rooms/{id}/seats/{index}/spotlight") Call<RoomModels.SeatResponse> setSpotlight(
            @Path("id") String roomId, @Path("index") int index);

    // ─── seat requests + invites ──────────────────────────────────────────────
    @POST("rooms/{id}/invite") Call<RoomModels.SeatResponse> invite(
            @Path("id") String roomId, @Body RoomModels.InviteRequest body);

    /**
     * requestId names the invite in the path; the reply itself travels in InviteReplyRequest.
     */
    @POST("rooms/{id}/invite/{requestId}/respond") Call<RoomModels.SeatResponse> respondToInvite(
            @Path("id") String roomId, @Path("requestId") String requestId,
            @Body RoomModels.InviteReplyRequest body);

    @GET("rooms/{id}/requests") Call<RoomModels.SeatRequestListResponse> listRequests(@Path("id") String roomId);

    /**
     * Approve and reject take no body; the choice is expressed only by the final path segment.
     */
    @POST("rooms/{id}/requests/{requestId}/approve") Call<RoomModels.SeatResponse> approveRequest(
            @Path("id") String roomId, @Path("requestId") String requestId);

    @POST("rooms/{id}/requests/{requestId}/reject") Call<RoomModels.SeatResponse> rejectRequest(
            @Path("id") String roomId, @Path("requestId") String requestId);

    // ─── debug flag ───────────────────────────────────────────────────────────
    @POST("rooms/{id}/debug-flag") Call<ApiModels.SimpleResponse> debugFlag(
            @Path("id") String roomId, @Body DebugFlagRequest body);
}
