/*
 * Request body naming the live stream to end. Gson writes the single id under live_streaming_id,
 * and the setter can replace it before sending.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class EndLiveStreamingRequest {

    @SerializedName("live_streaming_id")
    private String liveStreamingId;

    public EndLiveStreamingRequest(String liveStreamingId) {
        this.liveStreamingId = liveStreamingId;
    }

    public String getLiveStreamingId() {
        return liveStreamingId;
    }

    public void setLiveStreamingId(String liveStreamingId) {
        this.liveStreamingId = liveStreamingId;
    }
}
