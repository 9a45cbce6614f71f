package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

/**
 * Paints a screen black while it is being recorded or shared, and uncovers it when that stops.
 * Android 15 (API 35) tells an app when its window is in a recording; older versions have no such
 * signal, so there this does nothing.
 */
public final class ScreenShareGuard {

    private ScreenShareGuard() {}

    /** Watches the activity's window until the activity is destroyed. */
    public static void attach(Activity activity) {
        if (Build.VERSION.SDK_INT < 35) return;
        View cover = new View(activity);
        cover.setBackgroundColor(Color.BLACK);
        WindowManager wm = activity.getWindowManager();
        // Called on the main thread with the state now, then on each change.
        Consumer<Integer> onState = state ->
                show(activity, cover, state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE);
        onState.accept(wm.addScreenRecordingCallback(activity.getMainExecutor(), onState));
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(@NonNull Activity a) {
                wm.removeScreenRecordingCallback(onState);
            }
            @Override public void onActivityCreated(@NonNull Activity a, Bundle b) { }
            @Override public void onActivityStarted(@NonNull Activity a) { }
            @Override public void onActivityResumed(@NonNull Activity a) { }
            @Override public void onActivityPaused(@NonNull Activity a) { }
            @Override public void onActivityStopped(@NonNull Activity a) { }
            @Override public void onActivitySaveInstanceState(@NonNull Activity a, @NonNull Bundle b) { }
        });
    }

    private static void show(Activity activity, View cover, boolean recorded) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (recorded && cover.getParent() == null) {
            decor.addView(cover, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (!recorded && cover.getParent() != null) {
            decor.removeView(cover);
        }
    }
}
