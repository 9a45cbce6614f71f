/*
 * Parses a list of online users. Each OnlineUserItem pairs a UserBaseInfo with a UserProfileInfo,
 * both defined here. All three nested classes are read-only. Every user field is a String, so
 * counts, credits and dates are parsed by callers when needed. total_online is its own key and is
 * not derived from the size of data.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OnlineUserResponse {

    @SerializedName("success")
    private boolean success;
    /**
     * An annotation applies to the next declaration even across a blank line, so message still
     * maps to the "message" key.
     */
    @SerializedName("message")

    private String message;

    /**
     * Missing key gives 0. A body with total_online 50 and 20 items in data is stored exactly as
     * sent.
     */
    @SerializedName("total_online")
    private int totalOnline;

    /**
     * Null, not an empty list, when the key is absent.
     */
    @SerializedName("data")
    private List<OnlineUserItem> data;

    // Getters
    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getTotalOnline() {
        return totalOnline;
    }

    public List<OnlineUserItem> getData() {
        return data;
    }

    // Nested classes

    public static class OnlineUserItem {
        /**
         * The key "users" holds a single object here, parsed as one UserBaseInfo, and it is null
         * when missing.
         */
        @SerializedName("users")
        private UserBaseInfo users;

        /**
         * Null when the entry has no "user_profile" object, so callers check it before reading the
         * name or images.
         */
        @SerializedName("user_profile")
        private UserProfileInfo userProfile;

        public UserBaseInfo getUsers() {
            return users;
        }

        public UserProfileInfo getUserProfile() {
            return userProfile;
        }
    }

    public static class UserBaseInfo {
        /**
         * Identity and contact values are read as text, including numeric-looking IDs and the
         * mobile number.
         */
        @SerializedName("user_id")
        private String userId;

        @SerializedName("firebase_id")
        private String firebaseId;

        @SerializedName("email")
        private String email;

        @SerializedName("mobile")
        private String mobile;

        @SerializedName("country_code")
        private String countryCode;

        @SerializedName("auth_type")
        private String authType;

        @SerializedName("user_role")
        private String userRole;

        @SerializedName("membership_type")
        private String membershipType;

        /**
         * Credits are text, so Integer.parseInt or a similar call throws NumberFormatException on
         * empty, null or non-numeric values.
         */
        @SerializedName("credits")
        private String credits;

        @SerializedName("account_status")
        private String accountStatus;

        /**
         * Timestamps are kept as raw text; no date parsing happens in this class.
         */
        @SerializedName("last_active_at")
        private String lastActiveAt;

        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("updated_at")
        private String updatedAt;

        // Getters
        public String getUserId() {
            return userId;
        }

        public String getFirebaseId() {
            return firebaseId;
        }

        public String getEmail() {
            return email;
        }

        public String getMobile() {
            return mobile;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getAuthType() {
            return authType;
        }

        public String getUserRole() {
            return userRole;
        }

        public String getMembershipType() {
            return membershipType;
        }

        public String getCredits() {
            return credits;
        }

        public String getAccountStatus() {
            return accountStatus;
        }

        public String getLastActiveAt() {
            return lastActiveAt;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }
    }

    public static class UserProfileInfo {
        @SerializedName("name")
        private String name;

        @SerializedName("user_bio")
        private String userBio;

        /**
         * dob stays as unparsed text, so any age or date math is left to callers.
         */
        @SerializedName("dob")
        private String dob;

        @SerializedName("gender")
        private String gender;

        @SerializedName("country")
        private String country;

        @SerializedName("address")
        private String address;

        /**
         * profile_img and profile_img_full_url are mapped independently, and neither is built from
         * the other here.
         */
        @SerializedName("profile_img")
        private String profileImg;

        @SerializedName("profile_img_full_url")
        private String profileImgFullUrl;

        // Getters
        public String getName() {
            return name;
        }

        public String getUserBio() {
            return userBio;
        }

        public String getDob() {
            return dob;
        }

        public String getGender() {
            return gender;
        }

        public String getCountry() {
            return country;
        }

        public String getAddress() {
            return address;
        }

        public String getProfileImg() {
            return profileImg;
        }

        public String getProfileImgFullUrl() {
            return profileImgFullUrl;
        }
    }
}
