/*
 * Request body carrying a live stream's name and icon, written to JSON under the snake_case keys
 * given below.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class LiveStreamingRequest {

    @SerializedName("live_streaming_name")
    private String liveStreamingName;

    @SerializedName("live_streaming_icon")
    private String liveStreamingIcon;

    /**
     * Both values are set at construction; a default Gson instance leaves null fields out of the
     * JSON instead of writing null.
     */
    public LiveStreamingRequest(String liveStreamingName, String liveStreamingIcon) {
        this.liveStreamingName = liveStreamingName;
        this.liveStreamingIcon = liveStreamingIcon;
    }

    public String getLiveStreamingName() {
        return liveStreamingName;
    }

    public void setLiveStreamingName(String liveStreamingName) {
        this.liveStreamingName = liveStreamingName;
    }

    public String getLiveStreamingIcon() {
        return liveStreamingIcon;
    }

    public void setLiveStreamingIcon(String liveStreamingIcon) {
        this.liveStreamingIcon = liveStreamingIcon;
    }
}
