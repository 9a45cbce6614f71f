/*
 * Gson holder for Agora settings: app id, app certificate and token lifetime, each read and
 * written through a getter and setter pair.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class AgoraSettings {

    @SerializedName("agora_app_id")
    private String agoraAppId;

    @SerializedName("agora_app_certificate")
    private String agoraAppCertificate;

    /**
     * Token lifetime in seconds, kept as a String. Callers must parse it, and a missing key leaves
     * it null.
     */
    @SerializedName("token_expiry_seconds")
    private String tokenExpirySeconds;

    public String getAgoraAppId() {
        return agoraAppId;
    }

    public void setAgoraAppId(String agoraAppId) {
        this.agoraAppId = agoraAppId;
    }

    public String getAgoraAppCertificate() {
        return agoraAppCertificate;
    }

    public void setAgoraAppCertificate(String agoraAppCertificate) {
        this.agoraAppCertificate = agoraAppCertificate;
    }

    public String getTokenExpirySeconds() {
        return tokenExpirySeconds;
    }

    public void setTokenExpirySeconds(String tokenExpirySeconds) {
        this.tokenExpirySeconds = tokenExpirySeconds;
    }
}
