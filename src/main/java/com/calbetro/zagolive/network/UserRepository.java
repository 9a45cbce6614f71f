package com.calbetro.zagolive.network;

import android.content.Context;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.SvgaLoader;
import com.calbetro.zagolive.network.model.ApiModels;
import com.google.gson.Gson;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Data layer for user data (profile, resellers, avatar upload). Wraps
 * {@link ApiClient} so ViewModels never touch Retrofit directly. Errors are
 * delivered as a human-readable message.
 */
public class UserRepository {

    /** Result callback for repository calls. */
    public interface Result<T> {
        /**
         * Every method reports exactly one outcome per network result, except loadMyProfile, which
         * may report a cached value first.
         */
        void onSuccess(T value);
        void onError(String message);
    }

    /**
     * Last-fetched profile, available synchronously so screens can paint
     * instantly on open instead of waiting for the network round-trip.
     * Refreshed in-place by {@link #loadMyProfile}.
     */
    private static ApiModels.MeResponse cachedMe;

    /** Latest cached profile, or {@code null} if not fetched yet this session. */
    public static ApiModels.MeResponse cached() { return cachedMe; }

    /** Drop the cached profile on logout. */
    public static void clearCache() { cachedMe = null; }

    private final ApiClient api;
    private final Context context;

    public UserRepository(Context context) {
        // Only the application context is kept, so the repository holds no Activity.
        this.context = context.getApplicationContext();
        this.api = ApiClient.get(context);
    }

    /** Load the current user's profile. If a cached profile exists it is
     *  delivered IMMEDIATELY (instant paint) and then silently refreshed —
     *  the callback may fire twice: first synchronous-cached, then network.
     *  Callers that must not update twice pass {@code allowCached=false}. */
    public void loadMyProfile(boolean allowCached, Result<ApiModels.MeResponse> callback) {
        if (allowCached && cachedMe != null) {
            // Delivered synchronously on the caller's thread, before the network call is even
            // queued.
            callback.onSuccess(cachedMe);
        }
        // The fetch always runs, so a cached onSuccess can be followed by onError if the refresh
        // fails.
        api.auth().getMe().enqueue(new Callback<ApiModels.MeResponse>() {
            @Override public void onResponse(Call<ApiModels.MeResponse> call,
                                             Response<ApiModels.MeResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The cache is replaced before the callback, so cached() already returns the
                    // delivered value.
                    cachedMe = response.body();
                    prefetchDecorations(cachedMe);
                    callback.onSuccess(cachedMe);
                } else {
                    callback.onError(parseError(response));
                }
            }
            @Override public void onFailure(Call<ApiModels.MeResponse> call, Throwable t) {
                // Every transport failure is reported as no_internet, whatever the cause.
                callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /** Browse resellers, optionally filtered by a search query. */
    public void loadResellers(String q, int page,
                              Result<ApiModels.ResellerListResponse> callback) {
        // The page size is fixed at 30.
        api.auth().getResellers(q, page, 30).enqueue(new Callback<ApiModels.ResellerListResponse>() {
            @Override
            public void onResponse(Call<ApiModels.ResellerListResponse> call,
                                   Response<ApiModels.ResellerListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(parseError(response));
                }
            }
            @Override
            public void onFailure(Call<ApiModels.ResellerListResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /** Load another user's public profile. */
    public void loadUserProfile(String userId, Result<ApiModels.MeResponse> callback) {
        // The public profile is never stored in cachedMe, so viewing another user leaves the
        // own-profile cache intact.
        api.auth().getUserProfile(userId).enqueue(new Callback<ApiModels.PublicProfileResponse>() {
            @Override
            public void onResponse(Call<ApiModels.PublicProfileResponse> call,
                                   Response<ApiModels.PublicProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The public profile shares the MeResponse model.
                    prefetchDecorations(response.body());
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(parseError(response));
                }
            }
            @Override
            public void onFailure(Call<ApiModels.PublicProfileResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    public void updateProfile(ApiModels.UpdateProfileRequest body,
                              Result<ApiModels.MeResponse> callback) {
        api.auth().updateProfile(body).enqueue(new Callback<ApiModels.MeResponse>() {
            @Override public void onResponse(Call<ApiModels.MeResponse> call, Response<ApiModels.MeResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Unlike loadMyProfile, this path does not prefetch decorations.
                    cachedMe = response.body();   // keep the instant-paint cache fresh
                    callback.onSuccess(cachedMe);
                } else {
                    callback.onError(parseError(response));
                }
            }
            @Override public void onFailure(Call<ApiModels.MeResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /** Upload an avatar image. Returns the new URL on success. */
    public void uploadAvatar(File imageFile, Result<String> callback) {
        // Always labelled image/jpeg, whatever the file's real format.
        RequestBody requestFile = RequestBody.create(imageFile, MediaType.parse("image/jpeg"));
        MultipartBody.Part part = MultipartBody.Part.createFormData(
                "file", imageFile.getName(), requestFile);

        api.auth().uploadAvatar(part).enqueue(new Callback<ApiModels.AvatarResponse>() {
            @Override public void onResponse(Call<ApiModels.AvatarResponse> call,
                                             Response<ApiModels.AvatarResponse> response) {
                // A 2xx response without avatarUrl falls to parseError; its errorBody is null, so
                // it yields something_went_wrong.
                if (response.isSuccessful() && response.body() != null
                        && response.body().avatarUrl != null) {
                    // Keep the synchronous cache in step — otherwise the next
                    // instant-paint shows the OLD (pre-upload) avatar.
                    if (cachedMe != null && cachedMe.profile != null) {
                        // Patches the cached object in place, so anyone holding that reference
                        // sees the new URL.
                        cachedMe.profile.avatarUrl = response.body().avatarUrl;
                    }
                    callback.onSuccess(response.body().avatarUrl);
                } else {
                    callback.onError(parseError(response));
                }
            }
            @Override public void onFailure(Call<ApiModels.AvatarResponse> call, Throwable t) {
                callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /** Upload a generic image. Returns its URL on success. */
    public void uploadImage(File imageFile, Result<String> callback) {
        // Same jpeg labelling and multipart field name "file" as uploadAvatar.
        RequestBody requestFile = RequestBody.create(imageFile, MediaType.parse("image/jpeg"));
        MultipartBody.Part part = MultipartBody.Part.createFormData(
                "file", imageFile.getName(), requestFile);

        api.auth().uploadImage(part).enqueue(new Callback<ApiModels.ImageUpload>() {
            @Override public void onResponse(Call<ApiModels.ImageUpload> call,
                                             Response<ApiModels.ImageUpload> response) {
                // A 2xx response without a url is treated as an error, as in uploadAvatar.
                if (response.isSuccessful() && response.body() != null
                        && response.body().url != null) {
                    callback.onSuccess(response.body().url);
                } else {
                    callback.onError(parseError(response));
                }
            }
            @Override public void onFailure(Call<ApiModels.ImageUpload> call, Throwable t) {
                callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /** Prefetch the profile decoration animations (frame, vehicle, entry bar). */
    private void prefetchDecorations(ApiModels.MeResponse me) {
        // Each decoration is optional; a missing one is skipped without affecting the others.
        if (me == null || me.decorations == null) return;
        SvgaLoader loader = SvgaLoader.get(context);
        if (me.decorations.frame != null)
            loader.prefetch(me.decorations.frame.animationUrl);
        if (me.decorations.vehicle != null)
            loader.prefetch(me.decorations.vehicle.animationUrl);
        if (me.decorations.entryBar != null)
            loader.prefetch(me.decorations.entryBar.animationUrl);
    }

    /** Extract a readable message from an unsuccessful response. */
    private String parseError(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                // string() consumes the error body, so it can be read only once per response.
                ApiModels.ApiError err = new Gson()
                        .fromJson(response.errorBody().string(), ApiModels.ApiError.class);
                // Gson returns null for an empty body, which falls through to the generic message.
                if (err != null) return err.readable();
            }
        } catch (Exception ignored) { /* fall through */ }
        // Covers a missing body, non-JSON content and parse failures alike.
        return context.getString(R.string.something_went_wrong);
    }
}
