/*
 * Carries a success flag and the unread notification count, which is 0 when the key is missing.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class NotificationCountResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("unread_count")
    public int unreadCount;
}
