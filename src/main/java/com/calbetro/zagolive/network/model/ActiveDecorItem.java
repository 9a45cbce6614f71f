package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One worn decoration in ActiveDecorations. Serializable, because ActiveDecorations goes into an
 * Intent or Bundle with it.
 */
public class ActiveDecorItem implements Serializable {

    @SerializedName("image_url")
    private String imageUrl;

    public String getImageUrl() { return imageUrl; }
}
