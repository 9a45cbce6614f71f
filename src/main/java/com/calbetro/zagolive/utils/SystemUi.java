package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Window set-ups shared by the full-bleed screens. */
public final class SystemUi {

    private SystemUi() {}

    /**
     * Content draws under transparent status and navigation bars. lightBars = true gives dark bar
     * icons (for a light screen), false light icons (for a dark one).
     */
    public static void edgeToEdge(Activity activity, boolean lightBars) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        bars.setAppearanceLightStatusBars(lightBars);
        bars.setAppearanceLightNavigationBars(lightBars);
    }

    /**
     * Edge to edge with both bars hidden, into the display cutout; a swipe shows them for a moment.
     * The system shows the bars again after some dialogs, so callers repeat this on regaining focus.
     */
    public static void fullScreen(Activity activity) {
        edgeToEdge(activity, false);
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 28) {
            window.getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        bars.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Adds the status bar (or cutout) height to the view's layout top margin, so it sits below
     * where the bar is, shown or hidden. The margin it had when called stays as the base.
     */
    public static void fitTopMargin(View view) {
        int base = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int top = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top;
            lp.topMargin = base + top;
            v.setLayoutParams(lp);
            return insets;
        });
    }
}
