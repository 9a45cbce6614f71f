/*
 * Minimal reply for social actions, with its two values held in public fields.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * Matches: { "success": true, "message": "..." }
 */
public class SocialActionResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("message")
    public String message;
}
