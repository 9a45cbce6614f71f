/*
 * Holds the decoded reply of a profile request. Gson fills the private fields by reflection from
 * the JSON keys named in each @SerializedName, so no constructor runs, and any key missing from
 * the JSON leaves its field at the Java default (false, 0, 0.0 or null). The reply splits into an
 * account section (UsersData, through getUsers) and a personal section (UserProfileData, through
 * getUser_profile), next to a success flag, a message and the active decorations. Callers read
 * success first, then the nested objects, which can be null. The setters let code build or patch
 * an instance without JSON.
 */
package com.calbetro.zagolive.network.room.model;

import com.calbetro.zagolive.network.model.ActiveDecorations;
import com.google.gson.annotations.SerializedName;

public class GetProfileResponse {

    /**
     * Defaults to false when the key is absent, so a reply without it reads the same as a failure.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Decoded into the shared ActiveDecorations type; null when the reply has no
     * active_decorations key.
     */
    @SerializedName("active_decorations")
    private ActiveDecorations activeDecorations;

    /**
     * Null when the users key is absent, so callers must check before reading balances or levels.
     */
    @SerializedName("users")
    private UsersData users;

    /**
     * The Java name keeps the JSON's snake_case form, and its getter and setter carry the same
     * underscore form.
     */
    @SerializedName("user_profile")
    private UserProfileData user_profile;

    public ActiveDecorations getActiveDecorations() { return activeDecorations; }
    public void setActiveDecorations(ActiveDecorations activeDecorations) { this.activeDecorations = activeDecorations; }

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }

    public UsersData getUsers() { return users; }

    public UserProfileData getUser_profile() { return user_profile; }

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
    // ── Users (full account info) ──────────────────────────────────────────
    public static class UsersData {

        /**
         * Ids are kept as the strings the server sends, so any comparison with other ids is a
         * string comparison.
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
         * credits is a String while the balances below are double, so a caller needing arithmetic
         * must parse it and handle null or non-numeric text itself.
         */
        @SerializedName("credits")
        private String credits;

        /**
         * A missing key leaves 0.0, which cannot be told apart from a real zero balance.
         */
        @SerializedName("diamonds")
        private double diamonds;

        @SerializedName("seller_credits")
        private double seller_credits;

        @SerializedName("total_recharge")
        private double total_recharge;

        @SerializedName("lifetime_recharge")
        private double lifetime_recharge;

        /**
         * Levels default to 0 when absent; the getter is getMaleLevel while the setter is
         * setMale_level, so both names matter when searching for uses.
         */
        @SerializedName("male_level")
        private int male_level;

        @SerializedName("female_level")
        private int female_level;

        @SerializedName("account_status")
        private String account_status;

        /**
         * Timestamps stay as raw strings; no parsing or time zone handling happens in this class.
         */
        @SerializedName("last_active_at")
        private String last_active_at;

        @SerializedName("created_at")
        private String created_at;

        @SerializedName("updated_at")
        private String updated_at;

        /**
         * URLs of the user's active decorations, passed through unchanged; each is null when its
         * key is absent.
         */
        @SerializedName("active_frame_url")
        private String active_frame_url;

        @SerializedName("active_vehicles_url")
        private String active_vehicles_url;

        @SerializedName("active_chat_bubble_url")
        private String active_chat_bubble_url;

        @SerializedName("active_theme_url")
        private String active_theme_url;

        /**
         * Kept as a String rather than a boolean, so callers compare its text; its Java name
         * matches its camelCase JSON key, unlike the snake_case fields around it.
         */
        @SerializedName("isDiamondSellerVerified")
        private String isDiamondSellerVerified;

        /**
         * Stored as the raw int flag from the JSON; isBonusClaimed turns it into a boolean.
         */
        @SerializedName("is_bonus_claimed")
        private int is_bonus_claimed;

        public String getUser_id() {
            return user_id;
        }

        public String getFirebase_id() {
            return firebase_id;
        }

        public String getEmail() {
            return email;
        }

        public String getMobile() {
            return mobile;
        }

        public String getCountry_code() {
            return country_code;
        }

        public String getAuth_type() {
            return auth_type;
        }

        public String getUser_role() {
            return user_role;
        }

        public String getMembership_type() {
            return membership_type;
        }

        public String getCredits() {
            return credits;
        }

        public double getDiamonds() {
            return diamonds;
        }

        public double getSellerCredits() {
            return seller_credits;
        }

        public double getTotalRecharge() {
            return total_recharge;
        }

        public double getLifetimeRecharge() {
            return lifetime_recharge;
        }

        public int getMaleLevel() {
            return male_level;
        }

        public int getFemaleLevel() {
            return female_level;
        }

        public String getAccount_status() {
            return account_status;
        }

        public String getLast_active_at() {
            return last_active_at;
        }

        public String getCreated_at() {
            return created_at;
        }

        public String getUpdated_at() {
            return updated_at;
        }

        public String getActiveFrameUrl() {
            return active_frame_url;
        }

        public String getActiveVehiclesUrl() {
            return active_vehicles_url;
        }

        public String getActiveChatBubbleUrl() {
            return active_chat_bubble_url;
        }

        public String getActiveThemeUrl() {
            return active_theme_url;
        }
        /**
         * True only when the flag is exactly 1; 0, a missing key (default 0) or any other number
         * such as 2 all give false. There is no setter, so the value comes only from
         * deserialization.
         */
        public boolean isBonusClaimed() { return is_bonus_claimed == 1; }

        public String getIsDiamondSellerVerified() { return isDiamondSellerVerified; }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public void setFirebase_id(String firebase_id) {
            this.firebase_id = firebase_id;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setCountry_code(String country_code) {
            this.country_code = country_code;
        }

        public void setAuth_type(String auth_type) {
            this.auth_type = auth_type;
        }

        public void setUser_role(String user_role) {
            this.user_role = user_role;
        }

        public void setMembership_type(String membership_type) {
            this.membership_type = membership_type;
        }

        public void setCredits(String credits) {
            this.credits = credits;
        }

        public void setDiamonds(double diamonds) {
            this.diamonds = diamonds;
        }

        public void setSellerCredits(double seller_credits) {
            this.seller_credits = seller_credits;
        }

        public void setTotalRecharge(double total_recharge) {
            this.total_recharge = total_recharge;
        }

        public void setLifetimeRecharge(double lifetime_recharge) {
            this.lifetime_recharge = lifetime_recharge;
        }

        public void setMale_level(int male_level) {
            this.male_level = male_level;
        }

        public void setFemale_level(int female_level) {
            this.female_level = female_level;
        }

        public void setAccount_status(String account_status) {
            this.account_status = account_status;
        }

        public void setLast_active_at(String last_active_at) {
            this.last_active_at = last_active_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public void setUpdated_at(String updated_at) {
            this.updated_at = updated_at;
        }

        public void setActiveFrameUrl(String active_frame_url) {
            this.active_frame_url = active_frame_url;
        }

        public void setActiveVehiclesUrl(String active_vehicles_url) {
            this.active_vehicles_url = active_vehicles_url;
        }

        public void setActiveChatBubbleUrl(String active_chat_bubble_url) {
            this.active_chat_bubble_url = active_chat_bubble_url;
        }

        public void setActiveThemeUrl(String active_theme_url) {
            this.active_theme_url = active_theme_url;
        }

        public void setIsDiamondSellerVerified(String isDiamondSellerVerified) {
            this.isDiamondSellerVerified = isDiamondSellerVerified;
        }
    }

    // ── User Profile (personal info) ───────────────────────────────────────

    public static class UserProfileData {

        /**
         * Personal fields are strings taken as sent, so dob, for example, is not parsed into a
         * date.
         */
        @SerializedName("name")
        private String name;

        @SerializedName("user_bio")
        private String user_bio;

        @SerializedName("dob")
        private String dob;

        @SerializedName("gender")
        private String gender;

        @SerializedName("country")
        private String country;

        @SerializedName("address")
        private String address;

        @SerializedName("profile_img")
        private String profile_img;

        /**
         * profile_img and profile_img_full_url are separate keys; neither is built from the other
         * here, so each is read as the server gives it.
         */
        @SerializedName("profile_img_full_url")
        private String profile_img_full_url;

        @SerializedName("face_auth_img")
        private String face_auth_img;

        /**
         * Arrives as one string and is returned unchanged by its getter; any decoding is left to
         * callers.
         */
        @SerializedName("face_embedding")
        private String face_embedding;

        @SerializedName("prof_cover_img")
        private String prof_cover_img;

        @SerializedName("chill_cover_img")
        private String chill_cover_img;

        /**
         * Counts default to 0 when absent. These two, along with face_auth_img, face_embedding and
         * both cover images, have getters but no setters, so only Gson fills them.
         */
        @SerializedName("prof_update_count")
        private int prof_update_count;

        @SerializedName("chill_update_count")
        private int chill_update_count;

        public String getName() {
            return name;
        }

        public String getUser_bio() {
            return user_bio;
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

        public String getProfile_img() {
            return profile_img;
        }

        public String getProfile_img_full_url() {
            return profile_img_full_url;
        }

        public String getFace_auth_img() {
            return face_auth_img;
        }

        public String getFace_embedding() {
            return face_embedding;
        }

        public String getProf_cover_img() {
            return prof_cover_img;
        }

        public String getChill_cover_img() {
            return chill_cover_img;
        }

        public int getProf_update_count() {
            return prof_update_count;
        }

        public int getChill_update_count() {
            return chill_update_count;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUser_bio(String user_bio) {
            this.user_bio = user_bio;
        }

        public void setDob(String dob) {
            this.dob = dob;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setProfile_img(String profile_img) {
            this.profile_img = profile_img;
        }

        public void setProfile_img_full_url(String profile_img_full_url) {
            this.profile_img_full_url = profile_img_full_url;
        }
    }
}
