/*
 * Retrofit interface where each method maps to a relative PHP endpoint, resolved against the base
 * URL of the Retrofit instance that builds it. Each method returns a Call that the caller must
 * execute or enqueue. Bodies are either a Map or a model object, serialized by the configured
 * converter. @Query values are appended to the URL, even on POST methods. Calls such as
 * getProfile, getMySvip and getMyVip take no user argument in their signatures.
 */
package com.calbetro.zagolive.network.room;

import com.calbetro.zagolive.model.InventoryResponse;
import com.calbetro.zagolive.network.model.LinksResponse;
import com.calbetro.zagolive.network.room.model.EmojiCategoryResponse;
import com.calbetro.zagolive.network.room.model.EmojiListResponse;
import com.calbetro.zagolive.network.room.model.GetCommentsResponse;
import com.calbetro.zagolive.network.room.model.GetProfileResponse;
import com.calbetro.zagolive.network.room.model.GetSettingsResponse;
import com.calbetro.zagolive.network.room.model.GiftCategoryResponse;
import com.calbetro.zagolive.network.room.model.GiftListResponse;
import com.calbetro.zagolive.network.room.model.GiftSendRequest;
import com.calbetro.zagolive.network.room.model.GiftSendResponse;
import com.calbetro.zagolive.network.room.model.InviteTemplateResponse;
import com.calbetro.zagolive.network.room.model.MicConfigResponse;
import com.calbetro.zagolive.network.room.model.MyRoomLockResponse;
import com.calbetro.zagolive.network.room.model.MySvipResponse;
import com.calbetro.zagolive.network.room.model.MyVipResponse;
import com.calbetro.zagolive.network.room.model.NotificationCountResponse;
import com.calbetro.zagolive.network.room.model.OnlineUserResponse;
import com.calbetro.zagolive.network.room.model.PurchaseResponse;
import com.calbetro.zagolive.network.room.model.RoomAdminsResponse;
import com.calbetro.zagolive.network.room.model.RoomLockResponse;
import com.calbetro.zagolive.network.room.model.RtmTokenResponse;
import com.calbetro.zagolive.network.room.model.SocialActionResponse;
import com.calbetro.zagolive.network.room.model.SocialRequest;
import com.calbetro.zagolive.network.room.model.SocialStatusResponse;
import com.calbetro.zagolive.network.room.model.StoreResponse;
import com.calbetro.zagolive.network.room.model.SvipListResponse;
import com.calbetro.zagolive.network.room.model.TagResponse;
import com.calbetro.zagolive.network.room.model.UserDetailResponse;
import com.calbetro.zagolive.network.room.model.UserLevelPrivilegeResponse;
import com.calbetro.zagolive.network.room.model.UserResponse;
import com.calbetro.zagolive.network.room.model.VipActionRequest;
import com.calbetro.zagolive.network.room.model.VipActionResponse;
import com.calbetro.zagolive.network.room.model.VipListResponse;
import com.calbetro.zagolive.network.room.model.VoiceRoomContributionRankingResponse;
import com.calbetro.zagolive.network.room.model.VoiceRoomRequest;
import com.calbetro.zagolive.network.room.model.VoiceRoomResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * POST with neither a body nor query parameters.
     */
    @POST("user/get_profile.php")
    Call<GetProfileResponse> getProfile();
    @GET("emoji/get_categories.php")
    Call<EmojiCategoryResponse> getEmojiCategories();

    /**
     * Retrofit drops a query parameter whose value is null, so a null categoryId requests the
     * endpoint with no category_id.
     */
    @GET("emoji/get_emojis.php")
    Call<EmojiListResponse> getEmojis(@Query("category_id") String categoryId);
    /**
     * The body is an untyped Map, so the server sees exactly the keys the caller puts in, with no
     * compile-time check on names or types.
     */
    @POST("voice_room/pk_start.php")
    Call<VoiceRoomResponse> startPk(@Body  Map<String, Object> body);

    @GET("gift/get_categories.php")
    Call<GiftCategoryResponse> getGiftCategories();

    /**
     * The boxed Integer and String parameters let a caller pass null to omit page, limit or
     * category from the URL.
     */
    @GET("gift/list.php")
    Call<GiftListResponse> getGifts(
            @Query("page") Integer page,
            @Query("limit") Integer limit,
            @Query("category") String category
    );
    /**
     * Hits the same endpoint as getGifts but pages by offset rather than page. Its primitive ints
     * mean all four parameters are always sent.
     */
    @GET("gift/list.php")
    Call<GiftListResponse> getGiftsByCategory(
            @Query("category_id") int categoryId,
            @Query("status") int status,
            @Query("limit") int limit,
            @Query("offset") int offset
    );
    @POST("gift/send.php")
    Call<GiftSendResponse> sendGift(@Body GiftSendRequest body);

    @POST("voice_room/pk_end.php")
    Call<VoiceRoomResponse> endPk(@Body  Map<String, Object> body);

    /**
     * A POST that carries room_id and user_id in the query string and sends no body.
     */
    @POST("voice_room/get_details.php")
    Call<VoiceRoomResponse> getVoiceRoomDetails(
            @Query("room_id") String roomId,
            @Query("user_id") String userid
    );

    @POST("voice_room/get_contribution_ranking.php")
    Call<VoiceRoomContributionRankingResponse> getContributionRanking(
            @Body Map<String, Object> body
    );

    @POST("user/logout.php")
    Call<UserResponse> logout();

    /**
     * Like getVoiceRoomDetails, both identifiers travel as query parameters on a body-less POST.
     */
    @POST("voice_room/leave.php")
    Call<VoiceRoomResponse> leaveVoiceRoom(
            @Query("room_id") String roomId,
            @Query("user_id") String userIdEncoded
    );
    @POST("voice_room/take_seat.php")
    Call<VoiceRoomResponse> takeSeat( @Body Map<String, Object> body);
    @POST("voice_room/leave_seat.php")
    Call<VoiceRoomResponse> leaveSeat(@Body Map<String, Object> body);

    @POST("voice_room/toggle_mute_seat.php")
    Call<VoiceRoomResponse> toggleMuteSeat( @Body Map<String, Object> body);
    @POST("voice_room/toggle_lock_seat.php")
    Call<VoiceRoomResponse> toggleLockSeat( @Body Map<String, Object> body);

    @POST("voice_room/update.php")
    Call<VoiceRoomResponse> updateVoiceRoom( @Body VoiceRoomRequest body);
    /**
     * The body map holds only String values, so numeric ids must be converted to text before the
     * call.
     */
    @POST("live_streaming/get_comments.php")
    Call<GetCommentsResponse> getComments(@Body Map<String, String> body);

    @POST("voice_room/purchase_mic_count.php")
    Call<VoiceRoomResponse> purchaseMicCount( @Body VoiceRoomRequest body);

    /**
     * Retrofit URL-encodes roomId as the room_id query value.
     */
    @GET("voice_room/get_mic_configs.php")
    Call<MicConfigResponse> getMicConfigs(@Query("room_id") String roomId);

    @GET("voice_room/get_admins.php")
    Call<RoomAdminsResponse> getRoomAdmins(@Query("room_id") String roomId);

    @POST("voice_room/add_admin.php")
    Call<SocialActionResponse> addRoomAdmin(@Body Map<String, Object> body);

    @POST("voice_room/remove_admin.php")
    Call<SocialActionResponse> removeRoomAdmin(@Body Map<String, Object> body);

    @GET("tags/get_active_tags.php")
    Call<TagResponse> getActiveTags(@Query("category") String category);

    /**
     * The status filter is passed as a String, and a null value omits it from the URL.
     */
    @GET("room_lock/list.php")
    Call<RoomLockResponse> getRoomLockList(@Query("status") String status);
    @GET("room_lock/my_lock.php")
    Call<MyRoomLockResponse> getMyRoomLock();
    @POST("room_lock/purchase.php")
    Call<PurchaseResponse> purchaseRoomLock(@Body Map<String, Object> body);
    /**
     * This and getSettingsData hit the same endpoint and return the same response type, so they
     * are interchangeable.
     */
    @GET("settings/get_settings.php")
    Call<GetSettingsResponse> getAppSettings();
    @GET("settings/get_settings.php")
    Call<GetSettingsResponse> getSettingsData();
    @POST("store/list.php")
    Call<StoreResponse> getStoreList(@Body Map<String, Object> body);

    @POST("store/purchase.php")
    Call<PurchaseResponse> purchaseStoreItem(@Body Map<String, Object> body);

    @GET("svip/get_all.php")
    Call<SvipListResponse> getAllSvip();

    @GET("agora/get_rtm_token.php")
    Call<RtmTokenResponse> getRtmToken();

    /**
     * Like getComments, this body accepts only String values.
     */
    @POST("user/get_online_users.php")
    Call<OnlineUserResponse> getOnlineUsers(@Body Map<String, String> body);

    // ── Socials (follow + friend request) ─────────────────────────────────
    @POST("social/get_social_status.php")
    Call<SocialStatusResponse> getSocialStatus(@Body SocialRequest body);
    /**
     * Shares the SocialRequest body type with getSocialStatus and sendFriendRequest, so one
     * populated request object fits all three.
     */
    @POST("social/follow_user.php")
    Call<SocialActionResponse> followUser(@Body SocialRequest body);

    @POST("social/send_friend_request.php")
    Call<SocialActionResponse> sendFriendRequest(@Body SocialRequest body);

    // ── Privilege lookups ─────────────────────────────────────────────────
    @GET("admin/levels/global/get_user_level_privilages.php")
    Call<UserLevelPrivilegeResponse> getGlobalUserLevelPrivileges(
            @Query("user_id") String userId);

    /**
     * This and the no-argument overload below hit the same male-levels endpoint, which differs
     * from the global one above. This version adds user_id, while the other sends no parameters.
     */
    @GET("admin/levels/male/get_user_level_privilages.php")
    Call<UserLevelPrivilegeResponse> getUserLevelPrivileges(
            @Query("user_id") String userId);

    @GET("admin/levels/male/get_user_level_privilages.php")
    Call<UserLevelPrivilegeResponse> getUserLevelPrivileges();

    // ── VIP / SVIP ────────────────────────────────────────────────────────
    @GET("user/get_user_details.php")
    Call<UserDetailResponse> getUserDetails(@Query("user_id") String userIds);

    @GET("vip/get_all.php")
    Call<VipListResponse> getVipList();

    /**
     * The same endpoint as getMyVip, but this version adds an explicit user_id query parameter.
     */
    @GET("vip/get_my.php")
    Call<MyVipResponse> getUserVip(@Query("user_id") String userId);

    @GET("svip/get_my.php")
    Call<MySvipResponse> getMySvip();

    @GET("vip/get_my.php")
    Call<MyVipResponse> getMyVip();

    /**
     * purchaseVip and sendVip share the VipActionRequest body but post to different endpoints.
     */
    @POST("vip/purchase.php")
    Call<VipActionResponse> purchaseVip(@Body VipActionRequest body);

    @POST("vip/send.php")
    Call<VipActionResponse> sendVip(@Body VipActionRequest body);

    // ── Invite templates ──────────────────────────────────────────────────
    @GET("invite_template/list.php")
    Call<InviteTemplateResponse> getInviteTemplates();

    // ── Room follow ───────────────────────────────────────────────────────
    @POST("voice_room_follows/toggle.php")
    Call<SocialActionResponse> toggleRoomFollow(@Body Map<String, Object> body);
    /**
     * Posts an untyped map to the decore use endpoint and reads the reply as a
     * SocialActionResponse.
     */
    @POST("decore/use.php")
    Call<SocialActionResponse> updateDecorStatus(
            @Body Map<String, Object> body
    );

    /**
     * The linkKey value is sent as the link_key query parameter.
     */
    @GET("links/get_links.php")
    Call<LinksResponse> getLinks(@Query("link_key") String linkKey);

    // Notification count
    @GET("chat/get_unread_chat_count.php")
    Call<NotificationCountResponse> getUnreadChatCount(@Query("t") long timestamp);

    /**
     * The Java parameter is named sector, but it is sent as the category query parameter.
     */
    @GET("decore/my_items.php")
    Call<InventoryResponse> getInventoryList(
            @Query("category") String sector
    );
}
