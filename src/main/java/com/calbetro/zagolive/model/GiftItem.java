package com.calbetro.zagolive.model;

import com.calbetro.zagolive.network.room.ApiClient;
import com.google.gson.annotations.SerializedName;

/**
 * One gift of the legacy gift list. image_url is the gift's animation or picture (SVGA, MP4 or a
 * plain image) and img_thumbnail its optional still; both are full URLs or paths relative to
 * ApiClient.GIFT_URL.
 */
public class GiftItem {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    /** Diamonds per gift. */
    @SerializedName("price")
    private long price;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("img_thumbnail")
    private String imgThumbnail;

    public int getId() { return id; }

    public String getName() { return name; }

    public long getPrice() { return price; }

    /**
     * Relative paths get ApiClient.GIFT_URL prepended; values starting with "http" pass through,
     * and null stays null.
     */
    public String getAbsoluteImageUrl() {
        if (imageUrl != null && !imageUrl.startsWith("http")) {
            return ApiClient.GIFT_URL + imageUrl;
        }
        return imageUrl;
    }

    /**
     * Null when the gift has no thumbnail, so callers can pick another way to show it.
     */
    public String getAbsoluteThumbnailUrl() {
        if (imgThumbnail == null || imgThumbnail.isEmpty()) return null;
        if (!imgThumbnail.startsWith("http")) {
            return ApiClient.GIFT_URL + imgThumbnail;
        }
        return imgThumbnail;
    }

    /** Case-insensitive check on imageUrl only. */
    public boolean isVideo() {
        return imageUrl != null && imageUrl.toLowerCase().endsWith(".mp4");
    }

    /** Case-insensitive check on imageUrl only. */
    public boolean isSvga() {
        return imageUrl != null && imageUrl.toLowerCase().endsWith(".svga");
    }
}
