/*
 * One referred user: an id, name, profile image, date and created_at values, level, credits and
 * the referrer's name. Every field, including level and credits, is a string returned exactly as
 * read, with no defaults for missing keys.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class ReferralUser {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("name")
    private String name;

    @SerializedName("profile_img")
    private String profileImg;

    /**
     * "date" and "created_at" are two separate keys kept side by side, and neither is parsed.
     */
    @SerializedName("date")
    private String date;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("level")
    private String level;

    @SerializedName("credits")
    private String credits;

    @SerializedName("referrer_name")
    private String referrerName;



    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public String getDate() {
        return date;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLevel() {
        return level;
    }

    public String getCredits() {
        return credits;
    }

    public String getReferrerName() {
        return referrerName;
    }
}
