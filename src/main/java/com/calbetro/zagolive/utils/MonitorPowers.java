package com.calbetro.zagolive.utils;

import android.content.Context;

import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.MonitorApi;
import com.calbetro.zagolive.network.model.ApiModels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What this account may moderate, cached for the session.
 */
public final class MonitorPowers {

    private static ApiModels.MonitorInfo cached;
    /**
     * True once a request has been sent or set() was called. It stays true after a failed request,
     * so there is no retry until clear().
     */
    private static boolean asked;
    /** Bumped by clear(), so a response sent before it is not cached. */
    private static int session;

    private MonitorPowers() {}

    /** Null until {@link #ensureLoaded} has gone and come back once. */
    public static ApiModels.MonitorInfo get() { return cached; }

    public static boolean canEndRoom() { return cached != null && cached.canEndRoom; }

    public static boolean isMonitor() { return cached != null && cached.any(); }

    /**
     * Filling the cache directly also counts as asked, so ensureLoaded will not fetch over it.
     */
    public static void set(ApiModels.MonitorInfo info) { cached = info; asked = true; }

    /**
     * Ask once per session. Cheap to call again - it answers from cache after
     * the first time.
     */
    public static void ensureLoaded(Context context, Runnable onReady) {
        if (asked) {
            if (onReady != null) onReady.run();
            return;
        }
        // Set before the request so calls made while it is in flight return at once. Their onReady
        // then runs before anything is cached.
        asked = true;
        final int sentIn = session;
        ApiClient.get(context).create(MonitorApi.class)
                .me()
                .enqueue(new Callback<ApiModels.MonitorMeResponse>() {
                    @Override
                    public void onResponse(Call<ApiModels.MonitorMeResponse> call,
                                           Response<ApiModels.MonitorMeResponse> response) {
                        if (sentIn == session && response.isSuccessful() && response.body() != null) {
                            // A successful response whose monitor field is null leaves the cache
                            // null, so every check reads as no powers.
                            cached = response.body().monitor;
                        }
                        if (onReady != null) onReady.run();
                    }

                    @Override
                    public void onFailure(Call<ApiModels.MonitorMeResponse> call, Throwable t) {
                        // Nothing is cached; the caller still gets its callback.
                        if (onReady != null) onReady.run();
                    }
                });
    }

    /** Forget on logout, so a new account does not inherit powers. */
    public static void clear() { cached = null; asked = false; session++; }
}
