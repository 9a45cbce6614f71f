package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * One user found by a seller's search: the account part and the profile part, each null when its
 * key is absent. Not the same as network.room.model.SearchUserItem.
 */
public class SearchUserItem {

    @SerializedName("users")
    private User users;

    @SerializedName("user_profile")
    private UserProfile userProfile;

    public User getUsers() { return users; }
    public UserProfile getUserProfile() { return userProfile; }

    public static class User {

        @SerializedName("user_id")
        private String userId;

        /** The id shown to people, which may differ from user_id. */
        @SerializedName("display_id")
        private String displayId;

        /** A missing key reads 0. */
        @SerializedName("credits")
        private double credits;

        public String getUserId() { return userId; }
        public String getDisplayId() { return displayId; }
        public double getCredits() { return credits; }
    }
}
