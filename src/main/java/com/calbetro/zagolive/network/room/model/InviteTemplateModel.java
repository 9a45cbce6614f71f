/*
 * Describes one invite template as decoded by Gson: its name, badge text, image, usage counters,
 * an active flag and a sort position. It implements Serializable, so an instance can be written
 * and read with Java serialization.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InviteTemplateModel implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("template_name")
    private String templateName;

    @SerializedName("badge_text")
    private String badgeText;

    @SerializedName("image_url")
    private String imageUrl;

    /**
     * The four counters are long, and each has a setter, so code can change a shown count locally
     * without fetching a new reply.
     */
    @SerializedName("share_count")
    private long shareCount;

    @SerializedName("download_count")
    private long downloadCount;

    @SerializedName("click_count")
    private long clickCount;

    @SerializedName("registration_count")
    private long registrationCount;

    /**
     * Kept as the raw int flag; no boolean getter interprets it, so callers decide which values
     * count as active.
     */
    @SerializedName("is_active")
    private int isActive;

    @SerializedName("sort_order")
    private int sortOrder;

    public int getId() { return id; }

    public String getTemplateName() { return templateName; }

    public String getBadgeText() { return badgeText; }

    public String getImageUrl() { return imageUrl; }

    public long getShareCount() { return shareCount; }

    public void setShareCount(long shareCount) { this.shareCount = shareCount; }

    public long getDownloadCount() { return downloadCount; }

    public void setDownloadCount(long downloadCount) { this.downloadCount = downloadCount; }

    public long getClickCount() { return clickCount; }

    public void setClickCount(long clickCount) { this.clickCount = clickCount; }

    public long getRegistrationCount() { return registrationCount; }

    public void setRegistrationCount(long registrationCount) { this.registrationCount = registrationCount; }

    public int getIsActive() { return isActive; }

    public int getSortOrder() { return sortOrder; }
}
