/*
 * Gson model for one SVIP tier, read into private fields through plain getters with no setters, so
 * nothing in the class changes values after Gson fills them. Besides the tier's cost, target and
 * validity, it pairs each perk with an int status and an image path, and also holds subscription
 * fields such as start and expiry dates, days left and experience needed. It implements
 * Serializable, and because every field is an int or String the whole object can go through Java
 * serialization.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SvipTierModel implements Serializable {

    /**
     * Separate from svipId further down; each is read from its own key and nothing here links
     * them.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("svip_level")
    private String svipLevel;

    /**
     * Missing or null numeric keys leave these int fields at 0, so a 0 cannot be told apart from
     * an absent value.
     */
    @SerializedName("target")
    private int target;

    @SerializedName("purchase_coin")
    private int purchaseCoin;

    @SerializedName("validity")
    private int validity;

    /**
     * Each perk uses the same pair: an int status kept as the raw number sent, and an image path
     * string that stays null when its key is missing.
     */
    @SerializedName("level_icon_status")
    private int levelIconStatus;

    @SerializedName("level_icon_gift_image")
    private String levelIconGiftImage;

    @SerializedName("welcome_message_status")
    private int welcomeMessageStatus;

    @SerializedName("welcome_message_gift_image")
    private String welcomeMessageGiftImage;

    /**
     * Colors are stored as the raw strings from the response; nothing here parses or checks them.
     */
    @SerializedName("welcome_message_color")
    private String welcomeMessageColor;

    @SerializedName("special_medal_status")
    private int specialMedalStatus;

    @SerializedName("special_medal_gift_image")
    private String specialMedalGiftImage;

    @SerializedName("special_icon_status")
    private int specialIconStatus;

    @SerializedName("special_icon_gift_image")
    private String specialIconGiftImage;

    @SerializedName("exclusive_frame_status")
    private int exclusiveFrameStatus;

    @SerializedName("exclusive_frame_gift_image")
    private String exclusiveFrameGiftImage;

    @SerializedName("special_profile_page_status")
    private int specialProfilePageStatus;

    @SerializedName("special_profile_page_gift_image")
    private String specialProfilePageGiftImage;

    @SerializedName("special_profile_page_color")
    private String specialProfilePageColor;

    @SerializedName("exclusive_mounts_status")
    private int exclusiveMountsStatus;

    @SerializedName("exclusive_mounts_gift_image")
    private String exclusiveMountsGiftImage;

    /**
     * Mounts are the only perk here with a preview image alongside the gift image.
     */
    @SerializedName("exclusive_mounts_preview_image")
    private String exclusiveMountsPreviewImage;

    @SerializedName("exclusive_badge_status")
    private int exclusiveBadgeStatus;

    @SerializedName("exclusive_badge_gift_image")
    private String exclusiveBadgeGiftImage;

    @SerializedName("personal_decoration_status")
    private int personalDecorationStatus;

    @SerializedName("personal_decoration_gift_image")
    private String personalDecorationGiftImage;

    @SerializedName("room_frame_status")
    private int roomFrameStatus;

    @SerializedName("room_frame_gift_image")
    private String roomFrameGiftImage;

    @SerializedName("svip_id")
    private int svipId;

    @SerializedName("user_id")
    private String userId;

    /**
     * Dates stay unparsed strings, so any date math or formatting is left to callers.
     */
    @SerializedName("start_date")
    private String startDate;

    @SerializedName("expiry_date")
    private String expiryDate;

    /**
     * An int, not a boolean, so getIsActive returns the raw number sent.
     */
    @SerializedName("is_active")
    private int isActive;

    /**
     * Taken as sent; the class does not compute it from startDate or expiryDate.
     */
    @SerializedName("days_left")
    private int daysLeft;

    @SerializedName("exp_needed")
    private int expNeeded;


    // Getters
    public int getId() { return id; }
    /**
     * Getters return the stored field directly, with no defaulting or conversion.
     */
    public String getSvipLevel() { return svipLevel; }
    public int getTarget() { return target; }
    public int getPurchaseCoin() { return purchaseCoin; }
    public int getValidity() { return validity; }
    public int getLevelIconStatus() { return levelIconStatus; }
    public String getLevelIconGiftImage() { return levelIconGiftImage; }
    public int getWelcomeMessageStatus() { return welcomeMessageStatus; }
    public String getWelcomeMessageGiftImage() { return welcomeMessageGiftImage; }
    public String getWelcomeMessageColor() { return welcomeMessageColor; }
    public int getSpecialMedalStatus() { return specialMedalStatus; }
    public String getSpecialMedalGiftImage() { return specialMedalGiftImage; }
    public int getSpecialIconStatus() { return specialIconStatus; }
    public String getSpecialIconGiftImage() { return specialIconGiftImage; }
    public int getExclusiveFrameStatus() { return exclusiveFrameStatus; }
    public String getExclusiveFrameGiftImage() { return exclusiveFrameGiftImage; }
    public int getSpecialProfilePageStatus() { return specialProfilePageStatus; }
    public String getSpecialProfilePageGiftImage() { return specialProfilePageGiftImage; }
    public String getSpecialProfilePageColor() { return specialProfilePageColor; }
    public int getExclusiveMountsStatus() { return exclusiveMountsStatus; }
    public String getExclusiveMountsGiftImage() { return exclusiveMountsGiftImage; }
    public String getExclusiveMountsPreviewImage() { return exclusiveMountsPreviewImage; }
    public int getExclusiveBadgeStatus() { return exclusiveBadgeStatus; }
    public String getExclusiveBadgeGiftImage() { return exclusiveBadgeGiftImage; }
    public int getPersonalDecorationStatus() { return personalDecorationStatus; }
    public String getPersonalDecorationGiftImage() { return personalDecorationGiftImage; }
    public int getRoomFrameStatus() { return roomFrameStatus; }
    public String getRoomFrameGiftImage() { return roomFrameGiftImage; }
    public int getSvipId() { return svipId; }
    public String getUserId() { return userId; }
    public String getStartDate() { return startDate; }
    public String getExpiryDate() { return expiryDate; }
    public int getIsActive() { return isActive; }
    public int getDaysLeft() { return daysLeft; }
    public int getExpNeeded() { return expNeeded; }
}
