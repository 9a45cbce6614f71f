/*
 * Describes one VIP tier as Gson maps it from JSON: its coin prices, target, validity and a set of
 * perks. Each perk has an integer status flag, and many also have a gift image or a pair of
 * colours. Each is...Enabled method turns a flag into a boolean by testing for exactly 1, so 0, 2,
 * a negative value or a missing key, which Gson leaves at 0, all read as disabled.
 * getEffectivePrice picks between the two coin prices, and isVehicleEnabled returns the
 * anti-effect flag rather than a flag of its own. The class has no setters, so instances are
 * read-only to callers.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class VipTierModel {

    @SerializedName("id")
    private int id;

    @SerializedName("vip_level")
    private String vipLevel;

    @SerializedName("target")
    private int target;

    @SerializedName("purchase_coin")
    private int purchaseCoin;

    /**
     * A value of 0 here means no discount, because getEffectivePrice falls back to purchaseCoin
     * unless this is positive.
     */
    @SerializedName("discounted_coin")
    private int discountedCoin;

    @SerializedName("validity")
    private int validity;

    // Level Icon
    @SerializedName("level_icon_status")
    private int levelIconStatus;

    /**
     * Gift image strings are null when the key is absent, and no getter checks the matching status
     * flag first, so callers may get an image for a disabled perk.
     */
    @SerializedName("level_icon_gift_image")
    private String levelIconGiftImage;

    // Frame
    @SerializedName("frame_status")
    private int frameStatus;

    @SerializedName("frame_gift_image")
    private String frameGiftImage;

    // Colored Username
    @SerializedName("colored_username_status")
    private int coloredUsernameStatus;

    @SerializedName("colored_username_gift_image")
    private String coloredUsernameGiftImage;

    /**
     * The two colour strings are passed through as sent; this class neither parses nor validates
     * their format.
     */
    @SerializedName("colored_username_color1")
    private String coloredUsernameColor1;

    @SerializedName("colored_username_color2")
    private String coloredUsernameColor2;

    // Exclusive Nickname
    @SerializedName("exclusive_nickname_status")
    private int exclusiveNicknameStatus;

    @SerializedName("exclusive_nickname_gift_image")
    private String exclusiveNicknameGiftImage;

    @SerializedName("exclusive_nickname_color1")
    private String exclusiveNicknameColor1;

    @SerializedName("exclusive_nickname_color2")
    private String exclusiveNicknameColor2;

    // Profile Card
    @SerializedName("profile_card_status")
    private int profileCardStatus;

    @SerializedName("profile_card_gift_image")
    private String profileCardGiftImage;

    // Rank The Top
    @SerializedName("rank_the_top_status")
    private int rankTheTopStatus;

    @SerializedName("rank_the_top_gift_image")
    private String rankTheTopGiftImage;

    // Anti Effect
    @SerializedName("anti_effect_status")
    private int antiEffectStatus;

    @SerializedName("anti_effect_gift_image")
    private String antiEffectGiftImage;

    // Unlimited Message
    @SerializedName("unlimited_message_status")
    private int unlimitedMessageStatus;

    // Take Mic Free
    @SerializedName("take_mic_free_status")
    private int takeMicFreeStatus;

    @SerializedName("take_mic_free_gift_image")
    private String takeMicFreeGiftImage;

    // Lock Room
    @SerializedName("lock_room_status")
    private int lockRoomStatus;

    @SerializedName("lock_room_gift_image")
    private String lockRoomGiftImage;

    // Antikick
    @SerializedName("antikick_status")
    private int antiKickStatus;

    // Special icon
    @SerializedName("special_icon_status")
    private int specialIconStatus;

    // Medal
    @SerializedName("medal_status")
    private int medalStatus;

    // Getters
    public int getId() { return id; }
    public String getVipLevel() { return vipLevel; }
    public int getTarget() { return target; }
    public int getPurchaseCoin() { return purchaseCoin; }
    public int getDiscountedCoin() { return discountedCoin; }
    public int getValidity() { return validity; }

    /**
     * Only the exact value 1 enables a perk; any other number reads as off.
     */
    public boolean isLevelIconEnabled() { return levelIconStatus == 1; }
    public String getLevelIconGiftImage() { return levelIconGiftImage; }

    public boolean isFrameEnabled() { return frameStatus == 1; }
    public String getFrameGiftImage() { return frameGiftImage; }

    public boolean isColoredUsernameEnabled() { return coloredUsernameStatus == 1; }
    public String getColoredUsernameGiftImage() { return coloredUsernameGiftImage; }
    public String getColoredUsernameColor1() { return coloredUsernameColor1; }
    public String getColoredUsernameColor2() { return coloredUsernameColor2; }

    public boolean isExclusiveNicknameEnabled() { return exclusiveNicknameStatus == 1; }
    public String getExclusiveNicknameGiftImage() { return exclusiveNicknameGiftImage; }
    public String getExclusiveNicknameColor1() { return exclusiveNicknameColor1; }
    public String getExclusiveNicknameColor2() { return exclusiveNicknameColor2; }

    public boolean isProfileCardEnabled() { return profileCardStatus == 1; }

    public boolean isRankTheTopEnabled() { return rankTheTopStatus == 1; }

    /**
     * isVehicleEnabled below returns this same flag, so the vehicle and anti-effect checks always
     * agree.
     */
    public boolean isAntiEffectEnabled() { return antiEffectStatus == 1; }
    public String getAntiEffectGiftImage() { return antiEffectGiftImage; }

    public boolean isUnlimitedMessageEnabled() { return unlimitedMessageStatus == 1; }

    public boolean isTakeMicFreeEnabled() { return takeMicFreeStatus == 1; }

    public boolean isLockRoomEnabled() { return lockRoomStatus == 1; }

    public boolean isAntiKickEnabled() { return antiKickStatus == 1; }

    public boolean isSpecialIconEnabled() { return specialIconStatus == 1; }

    public boolean isMedalEnabled() { return medalStatus == 1; }

    // "Vehicles" maps to anti_effect
    public boolean isVehicleEnabled() { return isAntiEffectEnabled(); }

    // Helper to get effective price (discounted if available, otherwise purchase)
    public int getEffectivePrice() {
        // Any positive discount wins, even one above the purchase price: discountedCoin 80 with
        // purchaseCoin 100 gives 80, and discountedCoin 0 or below gives 100.
        return discountedCoin > 0 ? discountedCoin : purchaseCoin;
    }
}
