package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.view.WindowManager;

import com.calbetro.zagolive.network.AppConfigManager;

/**
 * Blocks screenshots and screen recording of a screen (FLAG_SECURE) while the app config's
 * feature of that key is on; with it off the flag is cleared.
 */
public final class SecureScreen {

    private SecureScreen() {}

    /** For the 1:1 call screens, which are private conversations: keyed on "secureChat". */
    public static void apply(Activity activity) {
        apply(activity, "secureChat");
    }

    /** featureKey names a boolean of AppConfig.Features, e.g. "secureChat" or "secureLive". */
    public static void apply(Activity activity, String featureKey) {
        if (AppConfigManager.get(activity).isFeatureOn(featureKey)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
