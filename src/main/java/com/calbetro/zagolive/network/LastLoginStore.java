/*
 * Stores the last used sign-in provider, one of the three provider constants, as a single string
 * in a private preferences file. save overwrites that value, and get returns null until something
 * has been saved.
 */
package com.calbetro.zagolive.network;

import android.content.Context;
import android.content.SharedPreferences;

public final class LastLoginStore {

    public static final String GOOGLE   = "GOOGLE";
    public static final String FACEBOOK = "FACEBOOK";
    public static final String TIKTOK   = "TIKTOK";

    private static final String PREFS    = "phm_last_login";
    private static final String KEY_PROVIDER = "provider";

    private LastLoginStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context ctx, String provider) {
        // apply writes to disk asynchronously, but the in-memory value is updated at once, so a
        // get right after save already sees it.
        prefs(ctx).edit().putString(KEY_PROVIDER, provider).apply();
    }

    public static String get(Context ctx) {
        return prefs(ctx).getString(KEY_PROVIDER, null);
    }
}
