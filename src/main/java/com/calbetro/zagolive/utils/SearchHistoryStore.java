/*
 * Keeps the whole history as one JSON array under a single preferences key. Each change reads the
 * full list with load, filters it through without, and writes the result back with save. Both add
 * and remove follow that order, and neither caps the list length.
 */
package com.calbetro.zagolive.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbetro.zagolive.network.model.ApiModels;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The users opened from search, most recent first, kept as JSON in shared preferences. A user is
 * listed once: opening them again moves them to the top.
 */
public final class SearchHistoryStore {

    private static final String PREFS = "search_history";
    private static final String KEY_USERS = "users";

    private SearchHistoryStore() {}

    /** Never null; empty when nothing is stored. */
    public static List<ApiModels.User> load(Context context) {
        String json = prefs(context).getString(KEY_USERS, null);
        if (json == null) return new ArrayList<>();
        // The TypeToken subclass keeps the generic element type, so Gson builds ApiModels.User
        // objects instead of plain maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<ApiModels.User>>(){}.getType());
    }

    public static void add(Context context, ApiModels.User user) {
        // Dropping any earlier entry with this id first keeps each user listed once; inserting at
        // index 0 puts them at the top.
        List<ApiModels.User> users = without(load(context), user.id);
        users.add(0, user);
        save(context, users);
    }

    public static void remove(Context context, String userId) {
        save(context, without(load(context), userId));
    }

    private static List<ApiModels.User> without(List<ApiModels.User> users, String userId) {
        List<ApiModels.User> out = new ArrayList<>();
        for (ApiModels.User u : users) {
            // Entries whose id is null are always kept, because they never match.
            if (u.id == null || !u.id.equals(userId)) out.add(u);
        }
        return out;
    }

    private static void save(Context context, List<ApiModels.User> users) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_USERS, new Gson().toJson(users)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any caller's context opens the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
