package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body naming the other user of a social action (status, follow, friend request).
 */
public class SocialRequest {

    @SerializedName("target_user_id")
    private String targetUserId;

    public SocialRequest(String targetUserId) {
        this.targetUserId = targetUserId;
    }
}
