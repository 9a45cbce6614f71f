/*
 * One owned decoration item parsed from JSON by Gson, with getters plus helpers that turn relative
 * image paths into full URLs by prefixing ApiClient.UPLOADS_URL from the network.room package.
 * getAbsoluteThumbnailUrl prefers the thumbnail and falls back to getAbsoluteImageUrl, and
 * isActive turns the integer flag into a boolean; setActive is the only setter.
 */
package com.calbetro.zagolive.model;

import com.calbetro.zagolive.network.room.ApiClient;
import com.google.gson.annotations.SerializedName;

public class UserDecorItem {

    /**
     * Filled from the key user_item_id rather than id; decoreItemId comes from a separate key.
     */
    @SerializedName("user_item_id")
    private int id;

    @SerializedName("decore_item_id")
    private int decoreItemId;

    /**
     * Has no annotation, so Gson matches the JSON key name exactly.
     */
    private String name;

    @SerializedName("item_category")
    private String category;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("expires_at")
    private String expiresAt;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("is_active")
    private int isActive;

    @SerializedName("days_left")
    private int daysLeft;

    @SerializedName("purchased_validity")
    private int purchasedValidity;

    public int getPurchasedValidity() { return purchasedValidity; }

    public int getId() { return id; }

    public int getDecoreItemId() { return decoreItemId; }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public String getImageUrl() { return imageUrl; }

    public String getAbsoluteImageUrl() {
        // Any value not starting with http is treated as relative: images/a.png becomes
        // UPLOADS_URL + images/a.png. A value starting with http or https is returned as is, and
        // null stays null.
        if (imageUrl != null && !imageUrl.startsWith("http")) {
            return ApiClient.UPLOADS_URL + imageUrl;
        }
        return imageUrl;
    }

    public String getExpiresAt() { return expiresAt; }

    public String getCreatedAt() { return createdAt; }

    /**
     * Only the value 1 counts as active; 0, 2 or a missing key (default 0) give false.
     */
    public boolean isActive() { return isActive == 1; }

    public void setActive(int active) { isActive = active; }

    public int getDaysLeft() { return daysLeft; }

    @SerializedName("img_thumbnail")
    private String imgThumbnail;

    public String getImgThumbnail() { return imgThumbnail; }

    public String getAbsoluteThumbnailUrl() {
        // A null or empty thumbnail falls back to the main image URL.
        if (imgThumbnail != null && !imgThumbnail.isEmpty()) {
            if (!imgThumbnail.startsWith("http")) {
                return ApiClient.UPLOADS_URL + imgThumbnail;
            }
            return imgThumbnail;
        }
        return getAbsoluteImageUrl(); // fallback
    }

    public boolean isSvga() {
        // Checks only the main image, not the thumbnail, and ignores case, so a.SVGA matches.
        return imageUrl != null && imageUrl.toLowerCase().endsWith(".svga");
    }
}
