/*
 * Gson model for a login or user response: success and message, a new-user flag, a token, and
 * single user and profile objects read from "users" and "user_profile".
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class UserResponse {
    /**
     * Unannotated fields like these, token, credits, mobile and email map to JSON keys with the
     * same names.
     */
    public String message;
    public boolean success;

    @SerializedName("is_new_user")
    public boolean isNewUser;

    /**
     * Here "users" holds one object, read into User.
     */
    @SerializedName("users")
    public User user;

    @SerializedName("user_profile")
    public UserProfile userProfile;

    public String token;

    public static class User {
        @SerializedName("user_id")
        public String userId;

        @SerializedName("user_role")
        public String userRole;

        /**
         * Credits are kept as a string, not a number, so any arithmetic needs the caller to parse
         * it first.
         */
        public String credits;

        @SerializedName("account_status")
        public String accountStatus;

        @SerializedName("firebase_id")
        public String firebaseId;

        public String mobile;
        public String email;

        @SerializedName("auth_type")
        public String authType;

        @SerializedName("country_code")
        public String countryCode;

        @SerializedName("created_at")
        public String createdAt;

        @SerializedName("updated_at")
        public String updatedAt;

        @SerializedName("membership_type")
        public String membershipType;
    }

    public static class UserProfile {
        public String name;

        @SerializedName("profile_img")
        public String profileImg;

        @SerializedName("profile_img_full_url")
        public String profileImgFullUrl;

        public String gender;
        public String dob;
        public String country;

        @SerializedName("user_bio")
        public String userBio;

        public String address;
    }
}
