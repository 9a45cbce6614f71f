/*
 * One slider entry: a name, description, image, link, type, country name, numeric status and
 * creation timestamp, with getters only. Missing string keys stay null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class SliderItem {
    @SerializedName("id")
    private int id;

    @SerializedName("slider_name")
    private String sliderName;

    @SerializedName("slider_des")
    private String sliderDes;

    @SerializedName("slider_img")
    private String sliderImg;

    @SerializedName("slider_link")
    private String sliderLink;

    /**
     * type and link are raw strings, and nothing here decides how the link is used.
     */
    @SerializedName("type")
    private String type;

    @SerializedName("country_name")
    private String countryName;

    /**
     * A primitive int that reads as 0 when the key is missing; this class does not interpret its
     * values.
     */
    @SerializedName("status")
    private int status;

    @SerializedName("created_at")
    private String createdAt;

    // Getters
    public String getSliderName() { return sliderName; }

    public String getSliderDes() {
        return sliderDes;
    }

    public String getSliderImg() { return sliderImg; }

    public String getSliderLink() {
        return sliderLink;
    }

    public String getType() {
        return type;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getId() { return id; }
    public int getStatus() { return status; }
    public String getCreatedAt() { return createdAt; }
}
