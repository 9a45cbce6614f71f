package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * One emoji tab; its id is the category_id that getEmojis takes.
 */
public class EmojiCategory {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() { return id; }
    public String getName() { return name; }
}
