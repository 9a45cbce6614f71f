/*
 * Request body naming the stream a viewer acts on, turned into JSON by Gson using the keys in its
 * annotations.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class LiveStreamingViewerRequest {

    @SerializedName("live_streaming_id")
    private String liveStreamingId;

    /**
     * The initializer runs during construction, so every request built here sends "android" unless
     * setDeviceType replaces it.
     */
    @SerializedName("device_type")
    private String deviceType = "android";

    public LiveStreamingViewerRequest(String liveStreamingId) {
        this.liveStreamingId = liveStreamingId;
    }

    // Getters and Setters
    public String getLiveStreamingId() {
        return liveStreamingId;
    }

    public void setLiveStreamingId(String liveStreamingId) {
        this.liveStreamingId = liveStreamingId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
