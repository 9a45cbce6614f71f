/*
 * Wraps a list of LiveViewerItem entries with a success flag, a message and a total viewer count.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveViewersResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Decoded from its own key, so it need not equal data.size(); a missing key gives 0.
     */
    @SerializedName("total_viewers")
    private int totalViewers;

    /**
     * Null, not an empty list, when the key is absent.
     */
    @SerializedName("data")
    private List<LiveViewerItem> data;

    // Getters
    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getTotalViewers() {
        return totalViewers;
    }

    public List<LiveViewerItem> getData() {
        return data;
    }
}
