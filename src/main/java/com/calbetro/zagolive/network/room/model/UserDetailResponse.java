/*
 * Gson model for a user detail response whose user data may arrive either nested under "data" or
 * as separate top-level users, user_profile and active_decorations blocks; getData hides which
 * shape was sent.
 */
package com.calbetro.zagolive.network.room.model;

import com.calbetro.zagolive.network.model.ActiveDecorations;
import com.calbetro.zagolive.network.model.UserProfile;
import com.google.gson.annotations.SerializedName;

/**
 * API response wrapper for user details.
 */
public class UserDetailResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("agora_app_id")
    private String agoraAppId;

    @SerializedName("user_profile")
    private UserProfile userProfile;

    @SerializedName("users")
    private Users users;

    @SerializedName("active_decorations")
    private ActiveDecorations activeDecorations;

    // Optional: backend may send full data as SearchUserItem
    @SerializedName("data")
    private SearchUserItem data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getAgoraAppId() { return agoraAppId; }

    /**
     * Prefers the nested item; otherwise it builds a new SearchUserItem from whichever top-level
     * blocks are present, so a response with only "users" gives an item with that block and null
     * profile and decorations. Returns null if all four are absent, and builds a fresh item on
     * each call.
     */
    public SearchUserItem getData() {
        if (data != null) return data;
        if (users != null || userProfile != null || activeDecorations != null) {
            SearchUserItem item = new SearchUserItem();
            item.setUsers(users);
            item.setUserProfile(userProfile);
            item.setActiveDecorations(activeDecorations);
            return item;
        }
        return null;
    }
}
