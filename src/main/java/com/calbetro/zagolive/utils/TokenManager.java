/*
 * Caches the signed-in user's profile fields and chosen decoration paths in one private
 * SharedPreferences file, behind a process-wide singleton. Every getter reads a string with an
 * empty-string default, and every save goes through put, which commits with apply.
 */
package com.calbetro.zagolive.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's cached profile (id, name, picture, gender) and active decorations (frame,
 * vehicle, chat bubble, theme image paths), in plain shared preferences. The auth tokens live in
 * network.TokenStore, not here. Unset strings read as "".
 */
public class TokenManager {

    /**
     * Name of the preferences file; renaming it would leave values cached earlier behind in the
     * old file.
     */
    private static final String PREFS = "user_cache";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_IMAGE = "user_image";
    private static final String KEY_USER_GENDER = "user_gender";
    private static final String KEY_FRAME = "active_frame";
    private static final String KEY_VEHICLE = "active_vehicle";
    private static final String KEY_CHAT_BUBBLE = "active_chat_bubble";
    private static final String KEY_THEME = "active_theme";
    /**
     * Stored as a boolean, unlike the string keys, so it is read with getBoolean rather than
     * through get.
     */
    private static final String KEY_ENTRY_BAR = "entry_bar_enabled";

    private static TokenManager instance;

    private final SharedPreferences prefs;

    private TokenManager(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // an activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build just one instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) instance = new TokenManager(context);
        return instance;
    }

    public String getUserId() { return get(KEY_USER_ID); }
    public String getUserImage() { return get(KEY_USER_IMAGE); }
    public String getActiveFrame() { return get(KEY_FRAME); }
    public String getActiveVehicle() { return get(KEY_VEHICLE); }

    /** The level entry-bar flag; false while unset. */
    public boolean isEntryBarEnabled() { return prefs.getBoolean(KEY_ENTRY_BAR, false); }

    public void saveUserId(String id) { put(KEY_USER_ID, id); }
    public void saveUserName(String name) { put(KEY_USER_NAME, name); }
    public void saveUserImage(String url) { put(KEY_USER_IMAGE, url); }
    public void saveUserGender(String gender) { put(KEY_USER_GENDER, gender); }
    public void saveActiveFrame(String url) { put(KEY_FRAME, url); }
    public void saveActiveVehicle(String url) { put(KEY_VEHICLE, url); }
    public void saveActiveChatBubble(String url) { put(KEY_CHAT_BUBBLE, url); }
    public void saveActiveTheme(String url) { put(KEY_THEME, url); }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background; a
        // failed write is not reported to the caller.
        prefs.edit().putString(key, value).apply();
    }
}
