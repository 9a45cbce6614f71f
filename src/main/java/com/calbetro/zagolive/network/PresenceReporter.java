/*
 * Sends a heartbeat once a minute while at least one activity is visible and the user is logged
 * in. Activities call onActivityStarted and onActivityStopped, which keep a count of visible
 * activities. The first start posts TICK on the main looper, and TICK re-posts itself every
 * EVERY_MS. When the count drops to zero the pending TICK is removed. All state is static and
 * shared by every caller.
 */
package com.calbetro.zagolive.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calbetro.zagolive.network.model.ApiModels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class PresenceReporter {

    private static final long EVERY_MS = 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Context       app;
    private static boolean       running;
    /**
     * visible counts activities that have started but not yet stopped. running stops a second TICK
     * from being queued while one is already scheduled.
     */
    private static int           visible;

    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            // This is a guard inside the loop. If the count is zero or no context was ever set,
            // the loop ends and running is cleared, so a later start can begin it again.
            if (visible == 0 || app == null) { running = false; return; }
            // The first beat fires as soon as TICK runs and the next one EVERY_MS later.
            beat();
            MAIN.postDelayed(this, EVERY_MS);
        }
    };

    private PresenceReporter() {}

    public static void onActivityStarted(Context ctx) {
        app = ctx.getApplicationContext();
        // When moving between two activities, the next one starts before the previous one stops.
        // The count goes 1 to 2 to 1 and the loop keeps running without a restart.
        visible++;
        if (!running) {
            running = true;
            MAIN.post(TICK);
        }
    }

    public static void onActivityStopped() {
        // Clamping at zero means an extra stop cannot push the count negative, which would delay
        // the restart on the next start.
        visible = Math.max(0, visible - 1);
        if (visible == 0) {
            running = false;
            MAIN.removeCallbacks(TICK);
        }
    }

    private static void beat() {
        Context c = app;
        if (c == null) return;
        if (!TokenStore.get(c).isLoggedIn()) return;

        // Both the heartbeat's response and any failure are ignored. The next tick simply sends
        // another.
        ApiClient.get(c).auth().heartbeat()
                .enqueue(new Callback<ApiModels.SimpleResponse>() {
                    @Override public void onResponse(Call<ApiModels.SimpleResponse> call,
                            Response<ApiModels.SimpleResponse> res) { }
                    @Override public void onFailure(Call<ApiModels.SimpleResponse> call,
                            Throwable t) { }
                });
    }
}
