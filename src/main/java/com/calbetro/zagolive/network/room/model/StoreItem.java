package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One store catalogue item. image_url is a path relative to the uploads folder or a full URL.
 * Not the same as network.model.StoreModels.StoreItem.
 */
public class StoreItem {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    /** e.g. "frame" or "theme". */
    @SerializedName("category")
    private String category;

    @SerializedName("image_url")
    private String imageUrl;

    /** Validity/price choices; null when the key is missing. */
    @SerializedName("pricing")
    private List<Pricing> pricing;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getImageUrl() { return imageUrl; }
    public List<Pricing> getPricing() { return pricing; }
}
