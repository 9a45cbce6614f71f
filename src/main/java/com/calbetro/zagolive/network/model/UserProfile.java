package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "user_profile" part of a user reply. Same keys as room.model.UserResponse.UserProfile, read
 * through getters.
 */
public class UserProfile {

    @SerializedName("name")
    private String name;

    @SerializedName("profile_img")
    private String profileImg;

    @SerializedName("profile_img_full_url")
    private String profileImgFullUrl;

    @SerializedName("gender")
    private String gender;

    /** Raw text; never parsed here. */
    @SerializedName("dob")
    private String dob;

    @SerializedName("country")
    private String country;

    public String getName() { return name; }
    public String getProfileImg() { return profileImg; }
    public String getProfileImgFullUrl() { return profileImgFullUrl; }
    public String getGender() { return gender; }
    public String getDob() { return dob; }
    public String getCountry() { return country; }
}
