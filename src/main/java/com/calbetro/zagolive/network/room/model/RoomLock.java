package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * The room-lock item sold in the store. icon_url is relative to the uploads folder; description
 * and note may hold literal "\n" sequences.
 */
public class RoomLock {

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    /** Shown as sent. */
    @SerializedName("price")
    private String price;

    @SerializedName("description")
    private String description;

    @SerializedName("note")
    private String note;

    @SerializedName("icon_url")
    private String iconUrl;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
    public String getDescription() { return description; }
    public String getNote() { return note; }
    public String getIconUrl() { return iconUrl; }
}
