/*
 * Gson model of one emoji: ids, name, category, image URLs, sort order and status. It implements
 * Serializable, and getImageUrlFull falls back to the plain URL.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmojiItem implements Serializable {
    @SerializedName("id")
    private int id;
    
    @SerializedName("name")
    private String name;
    
    @SerializedName("category_id")
    private int categoryId;
    
    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("image_url_full")
    private String imageUrlFull;
    
    @SerializedName("sort_order")
    private int sortOrder;
    
    @SerializedName("status")
    private int status;
    
    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public int getCategoryId() {
        return categoryId;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrlFull() {
        // Falls back only when the full URL is null. An empty image_url_full string is returned as
        // is, and if both keys are missing the result is null.
        return imageUrlFull != null ? imageUrlFull : imageUrl;
    }
    
    public int getSortOrder() {
        return sortOrder;
    }
    
    public int getStatus() {
        return status;
    }
}
