package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Account, profile, device, chat and app-config endpoints of the main backend. Only
 * auth/firebase-login and auth/refresh go out without the bearer token (ApiClient's
 * AuthInterceptor).
 */
public interface AuthApi {

    // ─── auth ─────────────────────────────────────────────────────────────────
    /** Exchanges the Firebase ID token for the app's own tokens and profile. */
    @POST("auth/firebase-login")
    Call<ApiModels.AuthResponse> firebaseLogin(@Body ApiModels.FirebaseLoginRequest body);

    /** Run synchronously by ApiClient's TokenAuthenticator. */
    @POST("auth/refresh")
    Call<ApiModels.TokenResponse> refresh(@Body ApiModels.RefreshRequest body);

    @POST("auth/logout")
    Call<ApiModels.SimpleResponse> logout(@Body ApiModels.LogoutRequest body);

    /** The provider this install last signed in with ("GOOGLE" / "FACEBOOK"). */
    @GET("auth/last-provider")
    Call<ApiModels.LastProviderResponse> lastProvider(@Query("installId") String installId);

    // ─── app ──────────────────────────────────────────────────────────────────
    @GET("app/config")
    Call<ApiModels.AppConfig> config();

    /** All named links; the same path as ApiService.getLinks, without a key. */
    @GET("app/links")
    Call<ApiModels.AppLinksResponse> appLinks();

    // ─── profile and users ────────────────────────────────────────────────────
    @GET("users/me")
    Call<ApiModels.MeResponse> getMe();

    /** Only the non-null fields of the body are sent, so only those change. */
    @PATCH("users/me")
    Call<ApiModels.MeResponse> updateProfile(@Body ApiModels.UpdateProfileRequest body);

    @Multipart
    @POST("users/me/avatar")
    Call<ApiModels.AvatarResponse> uploadAvatar(@Part MultipartBody.Part file);

    @Multipart
    @POST("uploads/image")
    Call<ApiModels.ImageUpload> uploadImage(@Part MultipartBody.Part file);

    @GET("users/{id}/profile")
    Call<ApiModels.PublicProfileResponse> getUserProfile(@Path("id") String userId);

    /** Retrofit leaves a null q out of the URL. */
    @GET("resellers")
    Call<ApiModels.ResellerListResponse> getResellers(@Query("q") String q,
                                                      @Query("page") int page,
                                                      @Query("limit") int limit);

    /** Matches by name or id. */
    @GET("users/search")
    Call<List<ApiModels.User>> searchUsers(@Query("q") String q);

    @GET("users/{id}/supporters")
    Call<ApiModels.SupportersResponse> getSupporters(@Path("id") String userId,
                                                     @Query("period") String period);

    // ─── device and presence ──────────────────────────────────────────────────
    @POST("users/me/heartbeat")
    Call<ApiModels.SimpleResponse> heartbeat();

    @POST("users/me/fcm-token")
    Call<ApiModels.SimpleResponse> updateFcmToken(@Body ApiModels.FcmTokenRequest body);

    @POST("users/me/location")
    Call<ApiModels.SimpleResponse> updateLocation(@Body ApiModels.LocationRequest body);

    // ─── chat ─────────────────────────────────────────────────────────────────
    @GET("chat/conversations")
    Call<ApiModels.ChatListResponse> conversations(@Query("page") int page);

    @GET("chat/unread")
    Call<ApiModels.UnreadResponse> chatUnread();

    /** Opens (or creates) the conversation with a user. */
    @POST("chat/users/{userId}/open")
    Call<ApiModels.ChatOpenResponse> openChat(@Path("userId") String userId);

    /** A null beforeId asks for the newest page. */
    @GET("chat/conversations/{id}/messages")
    Call<ApiModels.ChatMessagesResponse> chatMessages(@Path("id") String conversationId,
                                                      @Query("before") String beforeId,
                                                      @Query("limit") int limit);

    @POST("chat/users/{userId}/messages")
    Call<ApiModels.SendMessageResponse> sendMessage(@Path("userId") String userId,
                                                    @Body ApiModels.SendMessageRequest body);

    @POST("chat/conversations/{id}/read")
    Call<ApiModels.SimpleResponse> markChatRead(@Path("id") String conversationId);

    @GET("chat/report-reasons")
    Call<ApiModels.ReportReasonsResponse> reportReasons();

    @Multipart
    @POST("chat/media")
    Call<ApiModels.ChatMediaUpload> uploadChatMedia(@Part MultipartBody.Part file);

    @POST("chat/users/{userId}/media")
    Call<ApiModels.SendMediaResponse> sendChatMedia(@Path("userId") String userId,
                                                    @Body ApiModels.SendMediaRequest body);

    @GET("chat/blocked")
    Call<RoomModels.BlockListResponse> chatBlockedUsers();

    @DELETE("chat/messages/{id}")
    Call<ApiModels.SimpleResponse> deleteChatMessage(@Path("id") String messageId);

    @GET("chat/users/{userId}/can-call")
    Call<ApiModels.CanCallResponse> canCall(@Path("userId") String userId);

    @GET("chat/users/{userId}/block")
    Call<ApiModels.BlockResponse> blockStatus(@Path("userId") String userId);

    @POST("chat/users/{userId}/block")
    Call<ApiModels.BlockResponse> blockUser(@Path("userId") String userId);

    /** Same path as blockUser; the DELETE verb unblocks. */
    @DELETE("chat/users/{userId}/block")
    Call<ApiModels.BlockResponse> unblockUser(@Path("userId") String userId);

    @POST("chat/users/{userId}/report")
    Call<ApiModels.SimpleResponse> reportUser(@Path("userId") String userId,
                                              @Body ApiModels.ReportRequest body);
}
