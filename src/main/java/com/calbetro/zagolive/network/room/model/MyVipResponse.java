/*
 * Describes the user's active VIP membership. The outer object carries success and has_vip, and
 * ActiveVipData holds the level, expiry and per-feature settings. Each feature status arrives as
 * an int, and its getter turns it into a boolean by comparing it with 1. Colors and gift image
 * paths pass through as strings. Nothing here links a status to its colors or image, so callers
 * check the boolean before using them.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class MyVipResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("has_vip")
    private boolean hasVip;

    /**
     * Null when the key is missing. has_vip and data are separate keys, so callers check both.
     */
    @SerializedName("data")
    private ActiveVipData data;

    public boolean isSuccess() {
        return success;
    }

    public boolean isHasVip() {
        return hasVip;
    }

    public ActiveVipData getData() {
        return data;
    }

    public static class ActiveVipData {

        @SerializedName("id")
        private int id;

        @SerializedName("vip_id")
        private int vipId;

        /**
         * vip_level is text while vip_id and target are ints; none of the three is derived from
         * another here.
         */
        @SerializedName("vip_level")
        private String vipLevel;

        @SerializedName("target")
        private int target;

        /**
         * Raw text as sent. days_left is a separate key and is not computed from this date here.
         */
        @SerializedName("expiry_date")
        private String expiryDate;

        @SerializedName("days_left")
        private int daysLeft;

        /**
         * Decoded as int and never exposed directly. isActive() returns true only for exactly 1,
         * so 0, 2 or a missing key (which reads 0) all give false.
         */
        @SerializedName("is_active")
        private int isActive;

        @SerializedName("level_icon_gift_image")
        private String levelIconGiftImage;

        /**
         * Paired with two color strings. isColoredUsernameEnabled reports only this status and
         * does not check that the colors are present.
         */
        @SerializedName("colored_username_status")
        private int coloredUsernameStatus;

        @SerializedName("colored_username_color1")
        private String coloredUsernameColor1;

        @SerializedName("colored_username_color2")
        private String coloredUsernameColor2;

        /**
         * Same pattern as the colored username: an int status and two color strings, read through
         * separate getters.
         */
        @SerializedName("exclusive_nickname_status")
        private int exclusiveNicknameStatus;

        @SerializedName("exclusive_nickname_color1")
        private String exclusiveNicknameColor1;

        @SerializedName("exclusive_nickname_color2")
        private String exclusiveNicknameColor2;

        /**
         * Each status here has one image path alongside it; the image is returned even when its
         * status is not 1.
         */
        @SerializedName("profile_card_status")
        private int profileCardStatus;

        @SerializedName("profile_card_gift_image")
        private String profileCardGiftImage;

        @SerializedName("take_mic_free_status")
        private int takeMicFreeStatus;

        @SerializedName("take_mic_free_gift_image")
        private String takeMicFreeGiftImage;

        @SerializedName("lock_room_status")
        private int lockRoomStatus;

        @SerializedName("lock_room_gift_image")
        private String lockRoomGiftImage;

        public int getId() {
            return id;
        }

        public int getVipId() {
            return vipId;
        }

        public String getVipLevel() {
            return vipLevel;
        }

        public int getTarget() {
            return target;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public int getDaysLeft() {
            return daysLeft;
        }

        /**
         * Shares its name with the int field but returns a boolean. For example, a status of 1
         * gives true and 2 gives false, and the raw number itself is never exposed.
         */
        public boolean isActive() {
            return isActive == 1;
        }

        public String getLevelIconGiftImage() {
            return levelIconGiftImage;
        }

        /**
         * Compares with 1 exactly, as every status getter below does, so any other stored number
         * counts as disabled.
         */
        public boolean isColoredUsernameEnabled() {
            return coloredUsernameStatus == 1;
        }

        public String getColoredUsernameColor1() {
            return coloredUsernameColor1;
        }

        public String getColoredUsernameColor2() {
            return coloredUsernameColor2;
        }

        public boolean isExclusiveNicknameEnabled() {
            return exclusiveNicknameStatus == 1;
        }

        public String getExclusiveNicknameColor1() {
            return exclusiveNicknameColor1;
        }

        public String getExclusiveNicknameColor2() {
            return exclusiveNicknameColor2;
        }

        public boolean isProfileCardEnabled() {
            return profileCardStatus == 1;
        }

        public String getProfileCardGiftImage() {
            return profileCardGiftImage;
        }

        public boolean isTakeMicFreeEnabled() {
            return takeMicFreeStatus == 1;
        }

        public String getTakeMicFreeGiftImage() {
            return takeMicFreeGiftImage;
        }

        public boolean isLockRoomEnabled() {
            return lockRoomStatus == 1;
        }

        public String getLockRoomGiftImage() {
            return lockRoomGiftImage;
        }
    }
}
