/*
 * Gson model for a user's level and privilege status: a success wrapper around a Data block that
 * links the current level, with its progress and privilege set, to the next level's target, plus
 * withdrawal and monthly figures. Every class exposes getters only, so values change only through
 * deserialization. Nested objects missing from the response come back null, so each step of a
 * chain such as getData().getCurrentLevel().getPrivileges() needs a null check.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class UserLevelPrivilegeResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("user_id")
        private String userId;

        @SerializedName("current_level")
        private LevelInfo currentLevel;

        @SerializedName("next_level")
        private NextLevel nextLevel;

        /**
         * Money and progress values are doubles, so Gson accepts both integer and decimal JSON
         * numbers here.
         */
        @SerializedName("total_withdrawn")
        private double totalWithdrawn;

        @SerializedName("monthly_stats")
        private MonthlyStats monthlyStats;

        public String getUserId() { return userId; }
        public LevelInfo getCurrentLevel() { return currentLevel; }
        public NextLevel getNextLevel() { return nextLevel; }
        public double getTotalWithdrawn() { return totalWithdrawn; }
        public MonthlyStats getMonthlyStats() { return monthlyStats; }
    }

    public static class LevelInfo {

        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        @SerializedName("icon")
        private String icon;

        @SerializedName("color")
        private String color;

        /**
         * Both are read as sent; nothing here computes progress from recharge or from the next
         * level's target.
         */
        @SerializedName("recharge")
        private double recharge;

        @SerializedName("progress")
        private double progress;

        @SerializedName("privileges")
        private Privileges privileges;

        public int getId() { return id; }
        public String getName() { return name; }
        public String getIcon() { return icon; }
        public String getColor() { return color; }
        public double getRecharge() { return recharge; }
        public double getProgress() { return progress; }
        public Privileges getPrivileges() { return privileges; }
    }

    public static class NextLevel {

        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        @SerializedName("target")
        private double target;

        /**
         * Taken as sent; the class does not derive it from target and the current level's
         * recharge.
         */
        @SerializedName("remaining")
        private double remaining;

        @SerializedName("icon")
        private String icon;

        public int getId() { return id; }
        public String getName() { return name; }
        public double getTarget() { return target; }
        public double getRemaining() { return remaining; }
        public String getIcon() { return icon; }
    }

    public static class Privileges {

        /**
         * Only p1 has its own enabled flag; p2 to p5 share PrivilegeItem with a string status and
         * details, p6 carries a gift id and count, and p7 to p10 are plain booleans that read
         * false when the key is missing.
         */
        @SerializedName("p1_entry_bar")
        private EntryBar p1EntryBar;

        @SerializedName("p2_frame")
        private PrivilegeItem p2Frame;

        @SerializedName("p3_vehicle")
        private PrivilegeItem p3Vehicle;

        @SerializedName("p4_sticker")
        private PrivilegeItem p4Sticker;

        @SerializedName("p5_room_bg")
        private PrivilegeItem p5RoomBg;

        @SerializedName("p6_gift")
        private GiftPrivilege p6Gift;

        @SerializedName("p7_support")
        private boolean p7Support;

        @SerializedName("p8_mass_messages")
        private boolean p8MassMessages;

        @SerializedName("p9_party_room_privilege")
        private boolean p9PartyRoomPrivilege;

        @SerializedName("p10_custom_themes")
        private boolean p10CustomThemes;

        /**
         * Read as an int, so a JSON number with a fractional part fails to parse here.
         */
        @SerializedName("diamonds")
        private int diamonds;

        public EntryBar getP1EntryBar() { return p1EntryBar; }
        public PrivilegeItem getP2Frame() { return p2Frame; }
        public PrivilegeItem getP3Vehicle() { return p3Vehicle; }
        public PrivilegeItem getP4Sticker() { return p4Sticker; }
        public PrivilegeItem getP5RoomBg() { return p5RoomBg; }
        public GiftPrivilege getP6Gift() { return p6Gift; }
        public boolean isP7Support() { return p7Support; }
        public boolean isP8MassMessages() { return p8MassMessages; }
        public boolean isP9PartyRoomPrivilege() { return p9PartyRoomPrivilege; }
        public boolean isP10CustomThemes() { return p10CustomThemes; }
        public int getDiamonds() { return diamonds; }
    }

    public static class EntryBar {

        @SerializedName("enabled")
        private boolean enabled;

        @SerializedName("icon_url")
        private String iconUrl;

        public boolean isEnabled() { return enabled; }
        public String getIconUrl() { return iconUrl; }
    }

    public static class PrivilegeItem {

        /**
         * The status is kept as the raw string sent, and details may be null, so callers check
         * both before reading the name, image or expiry.
         */
        @SerializedName("status")
        private String status;

        @SerializedName("details")
        private PrivilegeDetails details;

        public String getStatus() { return status; }
        public PrivilegeDetails getDetails() { return details; }
    }

    public static class PrivilegeDetails {

        /**
         * Boxed Integer and Boolean let a missing or null key stay null instead of turning into 0
         * or false; isPermanent can therefore return null, and unboxing it directly throws a
         * NullPointerException.
         */
        @SerializedName("user_item_id")
        private Integer userItemId;

        @SerializedName("name")
        private String name;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("expires_at")
        private String expiresAt;

        @SerializedName("is_permanent")
        private Boolean permanent;

        public Integer getUserItemId() { return userItemId; }
        public String getName() { return name; }
        public String getImageUrl() { return imageUrl; }
        public String getExpiresAt() { return expiresAt; }
        public Boolean isPermanent() { return permanent; }
    }

    public static class GiftPrivilege {

        /**
         * The id is boxed so a missing gift stays null, while count is a primitive that reads 0
         * when absent.
         */
        @SerializedName("id")
        private Integer id;

        @SerializedName("count")
        private int count;

        public Integer getId() { return id; }
        public int getCount() { return count; }
    }

    public static class MonthlyStats {

        /**
         * Diamond totals are doubles and levels are ints; a missing key leaves 0, which callers
         * cannot tell apart from a real zero.
         */
        @SerializedName("this_month_diamonds")
        private double thisMonthDiamonds;

        @SerializedName("last_month_diamonds")
        private double lastMonthDiamonds;

        @SerializedName("this_month_level")
        private int thisMonthLevel;

        @SerializedName("last_month_level")
        private int lastMonthLevel;

        public double getThisMonthDiamonds() { return thisMonthDiamonds; }
        public double getLastMonthDiamonds() { return lastMonthDiamonds; }
        public int getThisMonthLevel() { return thisMonthLevel; }
        public int getLastMonthLevel() { return lastMonthLevel; }
    }
}
