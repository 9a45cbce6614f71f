/*
 * Reply carrying an RTM token with its app id and uid, plus a success flag and message. The token
 * is an opaque string passed through unchanged.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class RtmTokenResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("rtm_token")
    private String rtmToken;

    @SerializedName("app_id")
    private String appId;

    /**
     * The uid is a string here; Gson stores the text of a numeric JSON value as well.
     */
    @SerializedName("uid")
    private String uid;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getRtmToken() {
        return rtmToken;
    }

    public String getAppId() {
        return appId;
    }

    public String getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }
}
