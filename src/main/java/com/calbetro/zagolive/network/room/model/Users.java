/*
 * Holds one user's account, profile, wallet and cosmetic selections, mapped from JSON keys by Gson
 * through @SerializedName, with plain getters and setters plus a few derived checks. Every field
 * is a reference type (String, Double or Integer), so Gson leaves any key missing from the JSON as
 * null instead of a zero or false default. The helper methods below read the stored fields, guard
 * against that null, and never change state. Callers can update any field through its setter after
 * parsing.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * User model class representing user data structure
 */
public class Users {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("firebase_id")
    private String firebaseId;

    @SerializedName("email")
    private String email;

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("auth_type")
    private String authType;

    @SerializedName("user_role")
    private String userRole;

    /**
     * Unlike the other keys this one is camelCase in the JSON, and the value is kept as a String
     * rather than a boolean; nothing in this class interprets it.
     */
    @SerializedName("isDiamondSellerVerified")
    private String isDiamondSellerVerified;

    @SerializedName("membership_type")
    private String membershipType;

    /**
     * Boxed Double, so an absent key stays null; getFormattedCredits turns that null into "0"
     * instead of failing on unboxing.
     */
    @SerializedName("credits")
    private Double credits;

    @SerializedName("diamonds")
    private Double diamonds;

    @SerializedName("account_status")
    private String accountStatus;

    @SerializedName("device_type")
    private String deviceType;

    @SerializedName("ip_address")
    private String ipAddress;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("fcm_token")
    private String fcmToken;

    @SerializedName("last_active_at")
    private String lastActiveAt;

    /**
     * The active item ids are Integer rather than int, so a missing id reads as null and can be
     * told apart from an id of 0.
     */
    @SerializedName("active_frame_id")
    private Integer activeFrameId;

    @SerializedName("active_vehicles_id")
    private Integer activeVehiclesId;

    @SerializedName("active_chat_bubble_id")
    private Integer activeChatBubbleId;

    @SerializedName("active_theme_id")
    private Integer activeThemeId;

    @SerializedName("active_frame_url")
    private String activeFrameUrl;

    @SerializedName("active_vehicles_url")
    private String activeVehiclesUrl;

    @SerializedName("active_chat_bubble_url")
    private String activeChatBubbleUrl;

    @SerializedName("active_theme_url")
    private String activeThemeUrl;

    @SerializedName("name")
    private String name;

    @SerializedName("user_bio")
    private String userBio;

    @SerializedName("dob")
    private String dob;

    @SerializedName("gender")
    private String gender;

    @SerializedName("country")
    private String country;

    @SerializedName("address")
    private String address;

    @SerializedName("profile_img")
    private String profileImg;

    /**
     * hasProfileImage and toString read this full-URL field, not profileImg, so a user with only
     * profileImg set counts as having no image.
     */
    @SerializedName("profile_img_full_url")
    private String profileImgFullUrl;
    /**
     * The level fields get their accessors further down, after the utility methods, and toString
     * leaves both out.
     */
    @SerializedName("male_level")
    private Integer maleLevel;

    @SerializedName("female_level")
    private Integer femaleLevel;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    // Default constructor
    public Users() {}

    // Getters
    public String getUserId() { return userId; }
    public String getFirebaseId() { return firebaseId; }
    public String getEmail() { return email; }
    public String getMobile() { return mobile; }
    public String getAuthType() { return authType; }
    public String getUserRole() { return userRole; }
    public String getIsDiamondSellerVerified() { return isDiamondSellerVerified; }
    public String getMembershipType() { return membershipType; }
    public Double getCredits() { return credits; }
    public Double getDiamonds() { return diamonds; }
    public String getAccountStatus() { return accountStatus; }
    public String getDeviceType() { return deviceType; }
    public String getIpAddress() { return ipAddress; }
    public String getAppVersion() { return appVersion; }
    public String getFcmToken() { return fcmToken; }
    public String getLastActiveAt() { return lastActiveAt; }
    public Integer getActiveFrameId() { return activeFrameId; }
    public Integer getActiveVehiclesId() { return activeVehiclesId; }
    public Integer getActiveChatBubbleId() { return activeChatBubbleId; }
    public Integer getActiveThemeId() { return activeThemeId; }
    public String getActiveFrameUrl() { return activeFrameUrl; }
    public String getActiveVehiclesUrl() { return activeVehiclesUrl; }
    public String getActiveChatBubbleUrl() { return activeChatBubbleUrl; }
    public String getActiveThemeUrl() { return activeThemeUrl; }
    public String getName() { return name; }
    public String getUserBio() { return userBio; }
    public String getDob() { return dob; }
    public String getGender() { return gender; }
    public String getCountry() { return country; }
    public String getAddress() { return address; }
    public String getProfileImg() { return profileImg; }
    public String getProfileImgFullUrl() { return profileImgFullUrl; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }

    // Setters
    public void setUserId(String userId) { this.userId = userId; }
    public void setFirebaseId(String firebaseId) { this.firebaseId = firebaseId; }
    public void setEmail(String email) { this.email = email; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public void setAuthType(String authType) { this.authType = authType; }
    public void setUserRole(String userRole) { this.userRole = userRole; }
    public void setIsDiamondSellerVerified(String isDiamondSellerVerified) { this.isDiamondSellerVerified = isDiamondSellerVerified; }
    public void setMembershipType(String membershipType) { this.membershipType = membershipType; }
    public void setCredits(Double credits) { this.credits = credits; }
    public void setDiamonds(Double diamonds) { this.diamonds = diamonds; }
    public void setAccountStatus(String accountStatus) { this.accountStatus = accountStatus; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setFcmToken(String fcmToken) { this.fcmToken = fcmToken; }
    public void setLastActiveAt(String lastActiveAt) { this.lastActiveAt = lastActiveAt; }
    public void setActiveFrameId(Integer activeFrameId) { this.activeFrameId = activeFrameId; }
    public void setActiveVehiclesId(Integer activeVehiclesId) { this.activeVehiclesId = activeVehiclesId; }
    public void setActiveChatBubbleId(Integer activeChatBubbleId) { this.activeChatBubbleId = activeChatBubbleId; }
    public void setActiveThemeId(Integer activeThemeId) { this.activeThemeId = activeThemeId; }
    public void setActiveFrameUrl(String activeFrameUrl) { this.activeFrameUrl = activeFrameUrl; }
    public void setActiveVehiclesUrl(String activeVehiclesUrl) { this.activeVehiclesUrl = activeVehiclesUrl; }
    public void setActiveChatBubbleUrl(String activeChatBubbleUrl) { this.activeChatBubbleUrl = activeChatBubbleUrl; }
    public void setActiveThemeUrl(String activeThemeUrl) { this.activeThemeUrl = activeThemeUrl; }
    public void setName(String name) { this.name = name; }
    public void setUserBio(String userBio) { this.userBio = userBio; }
    public void setDob(String dob) { this.dob = dob; }
    public void setGender(String gender) { this.gender = gender; }
    public void setCountry(String country) { this.country = country; }
    public void setAddress(String address) { this.address = address; }
    public void setProfileImg(String profileImg) { this.profileImg = profileImg; }
    public void setProfileImgFullUrl(String profileImgFullUrl) { this.profileImgFullUrl = profileImgFullUrl; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    // Utility methods
    public boolean hasProfileImage() {
        // True only for a non-null, non-empty URL; isEmpty checks length alone, so a value of " "
        // still counts as an image.
        return profileImgFullUrl != null && !profileImgFullUrl.isEmpty();
    }

    public String getDisplayName() {
        // Falls back only on null or "": name null gives "Unknown User", while name " " is
        // returned unchanged.
        return name != null && !name.isEmpty() ? name : "Unknown User";
    }

    public boolean isProfileComplete() {
        // Requires all four of name, bio, date of birth and gender to be non-null and non-empty;
        // email, country, image and the other fields play no part in the result.
        return name != null && !name.isEmpty() 
            && userBio != null && !userBio.isEmpty()
            && dob != null && !dob.isEmpty()
            && gender != null && !gender.isEmpty();
    }

    public String getFormattedCredits() {
        // A missing balance is shown as "0" rather than "null".
        if (credits == null) return "0";
        // "%.0f" rounds half up to a whole number with no grouping separators, using the default
        // locale: 12.5 becomes "13" and 1234.4 becomes "1234".
        return String.format("%.0f", credits);
    }

    public boolean isPremiumMember() {
        // Calling equalsIgnoreCase on the literal makes a null membershipType return false instead
        // of throwing; "Premium" and "PREMIUM" both match.
        return "premium".equalsIgnoreCase(membershipType);
    }

    public boolean isAccountActive() {
        // Same null-tolerant, case-insensitive match: "ACTIVE" counts, while null or any other
        // status returns false.
        return "active".equalsIgnoreCase(accountStatus);
    }
    public Integer getMaleLevel() {
        return maleLevel;
    }

    public void setMaleLevel(Integer maleLevel) {
        this.maleLevel = maleLevel;
    }

    public Integer getFemaleLevel() {
        return femaleLevel;
    }

    public void setFemaleLevel(Integer femaleLevel) {
        this.femaleLevel = femaleLevel;
    }

    @Override
    public String toString() {
        // Prints only a subset of fields; a null String shows as the text null inside the quotes,
        // e.g. name='null'.
        return "User{" +
                "userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", credits=" + credits +
                ", membershipType='" + membershipType + '\'' +
                ", accountStatus='" + accountStatus + '\'' +
                ", userBio='" + userBio + '\'' +
                ", dob='" + dob + '\'' +
                ", gender='" + gender + '\'' +
                ", profileImgFullUrl='" + profileImgFullUrl + '\'' +
                '}';
    }
}
