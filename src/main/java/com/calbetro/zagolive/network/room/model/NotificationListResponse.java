/*
 * Holds a page of NotificationItem entries. data is null rather than empty when its key is
 * missing, and page then reads 0.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationListResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("data")
    public List<NotificationItem> data;

    @SerializedName("page")
    public int page;

}
