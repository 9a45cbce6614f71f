/*
 * Holds the relationship state between the current user and a target: follow and block flags in
 * both directions, a friend status with an is_sender flag, the chat unlock state and its fee, the
 * target's gender, a diamond-seller flag and a message. All fields are public.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class SocialStatusResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("is_following")
    public boolean isFollowing;

    @SerializedName("is_blocked_by_me")
    public boolean isBlockedByMe;

    @SerializedName("has_blocked_me")
    public boolean hasBlockedMe;

    @SerializedName("is_sender")
    public boolean isSender;

    /**
     * The friend status is a raw string, not mapped to an enum.
     */
    @SerializedName("friend_status")
    public String friendStatus;

    @SerializedName("is_chat_unlocked")
    public boolean isChatUnlocked;

    @SerializedName("chat_unlock_fee")
    public int chatUnlockFee;

    @SerializedName("target_gender")
    public String targetGender;

    /**
     * The field name differs from its key: "is_target_diamond_seller" maps to
     * isTargetDiamondSellerResponse.
     */
    @SerializedName("is_target_diamond_seller")
    public boolean isTargetDiamondSellerResponse;

    @SerializedName("message")
    public String message;
}
