package com.calbetro.zagolive.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.calbetro.zagolive.BuildConfig;
import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.MonitorPowers;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in session over FirebaseAuth, AuthApi and TokenStore. The Firebase user is turned into the
 * app's own tokens and profile; logout ends both. Results come back on the main thread.
 */
public class AuthRepository {

    /** Exactly one method runs per request. */
    public interface Result<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public AuthRepository(Context context) {
        // Only the application context is kept. ApiClient is looked up per call, so checking the
        // session works without a backend.
        this.context = context.getApplicationContext();
    }

    /** True while TokenStore holds an access token. */
    public boolean isLoggedIn() {
        return TokenStore.get(context).isLoggedIn();
    }

    /**
     * Firebase ID token (+ device details and FCM token) → auth/firebase-login. On success the
     * tokens are stored under the account id before onSuccess runs.
     */
    public void loginWithFirebase(Result<ApiModels.AuthResponse> cb) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            main.post(() -> cb.onError(context.getString(R.string.sign_in_failed)));
            return;
        }
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null
                    || task.getResult().getToken() == null) {
                main.post(() -> cb.onError(context.getString(R.string.sign_in_failed)));
                return;
            }
            String idToken = task.getResult().getToken();
            // The FCM token is optional: without one the login goes ahead with null.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(fcm ->
                    sendLogin(idToken, fcm.isSuccessful() ? fcm.getResult() : null, cb));
        });
    }

    private void sendLogin(String idToken, String fcmToken, Result<ApiModels.AuthResponse> cb) {
        ApiModels.FirebaseLoginRequest body = new ApiModels.FirebaseLoginRequest();
        body.idToken = idToken;
        body.deviceModel = Build.MODEL;
        body.osVersion = Build.VERSION.RELEASE;
        body.appVersion = BuildConfig.VERSION_NAME;
        body.installId = installId();
        body.countryCode = Locale.getDefault().getCountry();
        body.fcmToken = fcmToken;

        ApiClient.get(context).auth().firebaseLogin(body).enqueue(new Callback<ApiModels.AuthResponse>() {
            @Override public void onResponse(Call<ApiModels.AuthResponse> call,
                                             Response<ApiModels.AuthResponse> response) {
                ApiModels.AuthResponse data = response.body();
                if (response.isSuccessful() && data != null && data.tokens != null
                        && data.tokens.accessToken != null) {
                    TokenStore.get(context).save(data.tokens.accessToken, data.tokens.refreshToken,
                            data.account != null ? data.account.id : null);
                    // A profile cached for an earlier account must not paint for this one.
                    UserRepository.clearCache();
                    main.post(() -> cb.onSuccess(data));
                } else {
                    String message = parseError(response);
                    main.post(() -> cb.onError(message));
                }
            }
            @Override public void onFailure(Call<ApiModels.AuthResponse> call, Throwable t) {
                main.post(() -> cb.onError(context.getString(R.string.no_internet)));
            }
        });
    }

    /** The provider this install last signed in with, as the server remembers it (may be null). */
    public void fetchLastProvider(Result<String> cb) {
        ApiClient.get(context).auth().lastProvider(installId())
                .enqueue(new Callback<ApiModels.LastProviderResponse>() {
                    @Override public void onResponse(Call<ApiModels.LastProviderResponse> call,
                                                     Response<ApiModels.LastProviderResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            String provider = response.body().provider;
                            main.post(() -> cb.onSuccess(provider));
                        } else {
                            String message = parseError(response);
                            main.post(() -> cb.onError(message));
                        }
                    }
                    @Override public void onFailure(Call<ApiModels.LastProviderResponse> call, Throwable t) {
                        main.post(() -> cb.onError(context.getString(R.string.no_internet)));
                    }
                });
    }

    /**
     * Ends the server session (when a refresh token exists), then clears the local session
     * whatever the server answered. onDone may be null; it runs on the main thread.
     */
    public void logout(Runnable onDone) {
        String refresh = TokenStore.get(context).refreshToken();
        if (refresh == null || refresh.isEmpty()) {
            main.post(() -> clearLocal(onDone));
            return;
        }
        ApiClient.get(context).auth().logout(new ApiModels.LogoutRequest(refresh, installId()))
                .enqueue(new Callback<ApiModels.SimpleResponse>() {
                    @Override public void onResponse(Call<ApiModels.SimpleResponse> call,
                                                     Response<ApiModels.SimpleResponse> response) {
                        main.post(() -> clearLocal(onDone));
                    }
                    @Override public void onFailure(Call<ApiModels.SimpleResponse> call, Throwable t) {
                        main.post(() -> clearLocal(onDone));
                    }
                });
    }

    /** Tokens, cached profile and monitor powers, push registration, Firebase and Facebook sessions. */
    private void clearLocal(Runnable onDone) {
        TokenStore.get(context).clear();
        UserRepository.clearCache();
        MonitorPowers.clear();
        PushRegistrar.clear(context);
        FirebaseAuth.getInstance().signOut();
        // The Google account is signed out by GoogleSignInHelper.prepare() before the next picker.
        LoginManager.getInstance().logOut();
        if (onDone != null) onDone.run();
    }

    /** ANDROID_ID, or "unknown" when none is available (as PushRegistrar). */
    private String installId() {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "unknown" : id;
    }

    /** The ApiError message of a failed response, else the generic message. */
    private String parseError(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                ApiModels.ApiError error = new Gson().fromJson(
                        response.errorBody().string(), ApiModels.ApiError.class);
                if (error != null) return error.readable();
            }
        } catch (Exception ignored) {
        }
        return context.getString(R.string.something_went_wrong);
    }
}
