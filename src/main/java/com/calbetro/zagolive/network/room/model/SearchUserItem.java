package com.calbetro.zagolive.network.room.model;

import com.calbetro.zagolive.network.model.ActiveDecorations;
import com.calbetro.zagolive.network.model.UserProfile;
import com.google.gson.annotations.SerializedName;

/**
 * A user with account, profile and worn decorations. Each part is null when its key is missing.
 * Not the same as network.model.SearchUserItem.
 */
public class SearchUserItem {

    @SerializedName("users")
    private Users users;

    @SerializedName("user_profile")
    private UserProfile userProfile;

    @SerializedName("active_decorations")
    private ActiveDecorations activeDecorations;

    public Users getUsers() { return users; }
    public void setUsers(Users users) { this.users = users; }
    public UserProfile getUserProfile() { return userProfile; }
    public void setUserProfile(UserProfile userProfile) { this.userProfile = userProfile; }
    public ActiveDecorations getActiveDecorations() { return activeDecorations; }
    public void setActiveDecorations(ActiveDecorations activeDecorations) { this.activeDecorations = activeDecorations; }
}
