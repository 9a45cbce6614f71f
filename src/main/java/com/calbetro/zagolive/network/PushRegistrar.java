/*
 * Keeps the server's copy of this device's Firebase Cloud Messaging token current and manages the
 * official_all topic subscription. For a logged-in user, sync subscribes to the topic and fetches
 * the current token. It sends the token only if it differs from the last one the server accepted.
 * onNewToken sends a refreshed token even when it matches. The last accepted token lives in a
 * private preferences file. clear unsubscribes and forgets that token, so the next sync sends
 * again.
 */
package com.calbetro.zagolive.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.calbetro.zagolive.network.model.ApiModels;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class PushRegistrar {

    private static final String PREFS = "phm_push";
    private static final String KEY_SENT_TOKEN = "sent_token";
    private static final String TAG = "PushRegistrar";
    public static final String OFFICIAL_TOPIC = "official_all";

    private PushRegistrar() {}

    public static void sync(Context ctx) {
        Context app = ctx.getApplicationContext();
        TokenStore store = ApiClient.get(app).tokens();
        // While logged out nothing happens, and that includes the topic subscription.
        if (!store.isLoggedIn()) return;

        FirebaseMessaging.getInstance().subscribeToTopic(OFFICIAL_TOPIC);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed or empty token fetch is logged and dropped. The next sync call
                    // tries again.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "FCM token পাওয়া যায়নি", task.getException());
                        return;
                    }
                    send(app, task.getResult(), false);
                });
    }

    public static void onNewToken(Context ctx, String token) {
        send(ctx.getApplicationContext(), token, true);
    }

    private static void send(Context ctx, String token, boolean force) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The request is skipped when the token equals the last one recorded as accepted. force
        // bypasses only this check, not the login check that follows.
        if (!force && token.equals(prefs.getString(KEY_SENT_TOKEN, null))) return;
        if (!ApiClient.get(ctx).tokens().isLoggedIn()) return;

        // The request pairs the token with a per-device install id.
        ApiModels.FcmTokenRequest req = new ApiModels.FcmTokenRequest(installId(ctx), token);
        ApiClient.get(ctx).auth().updateFcmToken(req)
                .enqueue(new Callback<ApiModels.SimpleResponse>() {
                    @Override public void onResponse(Call<ApiModels.SimpleResponse> c,
                            Response<ApiModels.SimpleResponse> res) {
                        // The token is recorded only after a successful HTTP status. A rejected or
                        // failed request leaves the stored value unchanged, so a later sync
                        // resends it.
                        if (res.isSuccessful()) {
                            prefs.edit().putString(KEY_SENT_TOKEN, token).apply();
                            Log.d(TAG, "FCM token server এ জমা হয়েছে");
                        }
                    }
                    @Override public void onFailure(Call<ApiModels.SimpleResponse> c, Throwable t) {
                    }
                });
    }

    private static String installId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Falls back to the literal unknown when no Android ID is returned.
        return id == null ? "unknown" : id;
    }

    /**
     * Runs with no login check. Once the stored token is removed, the next send from sync goes out
     * even if the token is unchanged.
     */
    public static void clear(Context ctx) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(OFFICIAL_TOPIC);
        ctx.getApplicationContext()
           .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
           .edit().remove(KEY_SENT_TOKEN).apply();
    }
}
