/*
 * Holds one notification, filled by Gson through its public fields.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class NotificationItem {
    @SerializedName("id")
    public int id;

    @SerializedName("from_user_id")
    public String fromUserId;

    @SerializedName("from_user_name")
    public String fromUserName;

    /**
     * The Java name drops the "_full" part of the key. Changing the annotation to match the field
     * name would leave this field null.
     */
    @SerializedName("from_user_img_full")
    public String fromUserImg;

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;

    /**
     * type and status stay as text, with no fixed set of values checked here.
     */
    @SerializedName("type")
    public String type;

    @SerializedName("status")
    public String status;

    @SerializedName("created_at")
    public String createdAt;
}
