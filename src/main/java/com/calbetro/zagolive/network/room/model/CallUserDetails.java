/*
 * Gson model of one call party, holding the user id, name and profile image value as text, each
 * null when its key is absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * Caller or receiver of a professional call.
 */
public class CallUserDetails {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("name")
    private String name;

    @SerializedName("profile_img")
    private String profileImg;

    public String getUserId() { return userId; }
    public String getName() { return name; }
    public String getProfileImg() { return profileImg; }
}
