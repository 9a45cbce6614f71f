/*
 * Gson model for a profile lookup reply. The top level holds a success flag, a message, account
 * data in UsersData, profile data in UserProfileData and an ActiveDecorations object, each bound
 * to its JSON key by @SerializedName. Gson writes the private fields directly when parsing, so the
 * setters serve code that builds or edits a response by hand. Keys absent from the JSON leave
 * objects null, numbers 0 and booleans false.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

public class GetProfileResponse {

    /**
     * Also false when the key is absent, because Gson leaves the primitive at its default, so
     * check it before reading the nested objects.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * The key "users" holds one object, not an array; the field is null when the reply omits it,
     * so check before reading account fields.
     */
    @SerializedName("users")
    private UsersData users;

    /**
     * The field keeps the snake_case JSON name, which is why its accessors are named
     * getUser_profile and setUser_profile.
     */
    @SerializedName("user_profile")
    private UserProfileData user_profile;

    /**
     * The field name differs from the key active_decorations, so the annotation alone ties them
     * together; renaming the annotation breaks parsing silently.
     */
    @SerializedName("active_decorations")
    private com.calbetro.zagolive.network.model.ActiveDecorations activeDecorations;

    /**
     * Returns null when the reply had no active_decorations key.
     */
    public com.calbetro.zagolive.network.model.ActiveDecorations getActiveDecorations() {
        return activeDecorations;
    }

    public void setActiveDecorations(com.calbetro.zagolive.network.model.ActiveDecorations activeDecorations) {
        this.activeDecorations = activeDecorations;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public UsersData getUsers() {
        return users;
    }

    public UserProfileData getUser_profile() {
        return user_profile;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUsers(UsersData users) {
        this.users = users;
    }

    public void setUser_profile(UserProfileData user_profile) {
        this.user_profile = user_profile;
    }

    // ==========================================
    // Inner Class: USERS
    // ==========================================
    public static class UsersData {

        /**
         * Identifier and text fields in UsersData are Strings, so numeric ids arrive as text;
         * Gson's String handling also accepts a JSON number here.
         */
        @SerializedName("user_id")
        private String user_id;

        @SerializedName("firebase_id")
        private String firebase_id;

        @SerializedName("email")
        private String email;

        @SerializedName("mobile")
        private String mobile;

        @SerializedName("country_code")
        private String country_code;

        @SerializedName("auth_type")
        private String auth_type;

        @SerializedName("user_role")
        private String user_role;

        @SerializedName("membership_type")
        private String membership_type;

        /**
         * credits is text while the coin and recharge amounts below are doubles, so callers must
         * parse it themselves before doing arithmetic.
         */
        @SerializedName("credits")
        private String credits;

        /**
         * Amounts are held as double; a missing or null key leaves 0.0, so zero cannot be told
         * apart from absence.
         */
        @SerializedName("my_coins")
        private double my_coins;

        @SerializedName("game_reward")
        private double game_reward;

        @SerializedName("total_recharge")
        private double total_recharge;

        @SerializedName("lifetime_recharge")
        private double lifetime_recharge;

        /**
         * The two level counters have getters named getMaleLevel and getFemaleLevel but setters
         * named setMale_level and setFemale_level, so search both spellings when renaming.
         */
        @SerializedName("male_level")
        private int male_level;

        @SerializedName("female_level")
        private int female_level;

        /**
         * Status and timestamps stay raw strings, with no parsing or format check here.
         */
        @SerializedName("account_status")
        private String account_status;

        @SerializedName("last_active_at")
        private String last_active_at;

        @SerializedName("created_at")
        private String created_at;

        @SerializedName("updated_at")
        private String updated_at;

        /**
         * Decoration URLs are stored as sent; each is null when its key is absent or JSON null.
         */
        @SerializedName("active_frame_url")
        private String active_frame_url;

        @SerializedName("active_vehicles_url")
        private String active_vehicles_url;

        /**
         * Because the field is an int, a JSON true or false here makes Gson fail with a syntax
         * error. Read it through isBonusClaimed rather than the raw value.
         */
        @SerializedName("is_bonus_claimed")
        private int is_bonus_claimed; // 0 = False, 1 = True

        @SerializedName("active_chat_bubble_url")
        private String active_chat_bubble_url;

        @SerializedName("active_theme_url")
        private String active_theme_url;

        /**
         * Unlike its neighbours, this key is camelCase, and the value is a String, so any verified
         * check must compare text rather than test a boolean.
         */
        @SerializedName("isDiamondSellerVerified")
        private String isDiamondSellerVerified;

        public String getUser_id() { return user_id; }
        public String getFirebase_id() { return firebase_id; }
        public String getEmail() { return email; }
        public String getMobile() { return mobile; }
        public String getCountry_code() { return country_code; }
        public String getAuth_type() { return auth_type; }
        public String getUser_role() { return user_role; }
        public String getMembership_type() { return membership_type; }
        public String getCredits() { return credits; }
        public double getMy_coins() { return my_coins; }
        public double getGameReward() { return game_reward; }
        public double getTotalRecharge() { return total_recharge; }
        public double getLifetimeRecharge() { return lifetime_recharge; }
        public int getMaleLevel() { return male_level; }
        public int getFemaleLevel() { return female_level; }
        public String getAccount_status() { return account_status; }
        public String getLast_active_at() { return last_active_at; }
        public String getCreated_at() { return created_at; }
        public String getUpdated_at() { return updated_at; }
        public String getActiveFrameUrl() { return active_frame_url; }
        public String getActiveVehiclesUrl() { return active_vehicles_url; }
        public String getActiveChatBubbleUrl() { return active_chat_bubble_url; }
        public String getActiveThemeUrl() { return active_theme_url; }
        /**
         * Only the exact value 1 counts as claimed; 0, 2, -1 or an absent key (left at 0) all give
         * false.
         */
        public boolean isBonusClaimed() { return is_bonus_claimed == 1; }
        public String getIsDiamondSellerVerified(){return isDiamondSellerVerified;}

        // Setters
        public void setUser_id(String user_id) { this.user_id = user_id; }
        public void setFirebase_id(String firebase_id) { this.firebase_id = firebase_id; }
        public void setEmail(String email) { this.email = email; }
        public void setMobile(String mobile) { this.mobile = mobile; }
        public void setCountry_code(String country_code) { this.country_code = country_code; }
        public void setAuth_type(String auth_type) { this.auth_type = auth_type; }
        public void setUser_role(String user_role) { this.user_role = user_role; }
        public void setMembership_type(String membership_type) { this.membership_type = membership_type; }
        public void setCredits(String credits) { this.credits = credits; }
        public void setMy_coins(double my_coins) { this.my_coins = my_coins; }
        public void setGameReward(double game_reward) { this.game_reward = game_reward; }
        public void setTotalRecharge(double total_recharge) { this.total_recharge = total_recharge; }
        public void setLifetimeRecharge(double lifetime_recharge) { this.lifetime_recharge = lifetime_recharge; }
        public void setMale_level(int male_level) { this.male_level = male_level; }
        public void setFemale_level(int female_level) { this.female_level = female_level; }
        public void setAccount_status(String account_status) { this.account_status = account_status; }
        public void setLast_active_at(String last_active_at) { this.last_active_at = last_active_at; }
        public void setCreated_at(String created_at) { this.created_at = created_at; }
        public void setUpdated_at(String updated_at) { this.updated_at = updated_at; }
        public void setActiveFrameUrl(String active_frame_url) { this.active_frame_url = active_frame_url; }
        public void setActiveVehiclesUrl(String active_vehicles_url) { this.active_vehicles_url = active_vehicles_url; }
        public void setActiveChatBubbleUrl(String active_chat_bubble_url) { this.active_chat_bubble_url = active_chat_bubble_url; }
        public void setActiveThemeUrl(String active_theme_url) { this.active_theme_url = active_theme_url; }
        public void setIsDiamondSellerVerified(String isDiamondSellerVerified){this.isDiamondSellerVerified = isDiamondSellerVerified;}
    }

    // ==========================================
    // Inner Class: USER PROFILE
    // ==========================================
    public static class UserProfileData {

        /**
         * Profile fields keep the snake_case JSON names in both field and accessor names, so a
         * getter such as getUser_bio maps directly to its key.
         */
        @SerializedName("name")
        private String name;

        @SerializedName("user_bio")
        private String user_bio;

        /**
         * The birth date is kept as an unparsed string in whatever format the server sends.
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
         * profile_img and profile_img_full_url are separate keys, and neither is derived from the
         * other here.
         */
        @SerializedName("profile_img")
        private String profile_img;

        @SerializedName("profile_img_full_url")
        private String profile_img_full_url;

        @SerializedName("face_auth_img")
        private String face_auth_img;

        /**
         * Held as a String, so a value sent as a JSON array or object would make Gson parsing
         * fail; only text or a number fits.
         */
        @SerializedName("face_embedding")
        private String face_embedding;

        @SerializedName("prof_cover_img")
        private String prof_cover_img;

        @SerializedName("chill_cover_img")
        private String chill_cover_img;

        @SerializedName("prof_update_count")
        private int prof_update_count;

        @SerializedName("chill_update_count")
        private int chill_update_count;

        public String getName() { return name; }
        public String getUser_bio() { return user_bio; }
        public String getDob() { return dob; }
        public String getGender() { return gender; }
        public String getCountry() { return country; }
        public String getAddress() { return address; }
        public String getProfile_img() { return profile_img; }
        public String getProfile_img_full_url() { return profile_img_full_url; }
        public String getFace_auth_img() { return face_auth_img; }
        public String getFace_embedding() { return face_embedding; }
        public String getProf_cover_img() { return prof_cover_img; }
        public String getChill_cover_img() { return chill_cover_img; }
        public int getProf_update_count() { return prof_update_count; }
        public int getChill_update_count() { return chill_update_count; }

        // Setters
        public void setName(String name) { this.name = name; }
        public void setUser_bio(String user_bio) { this.user_bio = user_bio; }
        public void setDob(String dob) { this.dob = dob; }
        public void setGender(String gender) { this.gender = gender; }
        public void setCountry(String country) { this.country = country; }
        public void setAddress(String address) { this.address = address; }
        public void setProfile_img(String profile_img) { this.profile_img = profile_img; }
        public void setProfile_img_full_url(String profile_img_full_url) { this.profile_img_full_url = profile_img_full_url; }
    }
}
