/*
 * Reply wrapping the slider list under "data", with a success flag, a message and a total_sliders
 * count.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SlidersResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * The server reports this count separately, and it is not checked against the size of data.
     */
    @SerializedName("total_sliders")
    private int totalSliders;

    @SerializedName("data")
    private List<SliderItem> data;

    // Getters
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public int getTotalSliders() { return totalSliders; }
    public List<SliderItem> getData() { return data; }
}
