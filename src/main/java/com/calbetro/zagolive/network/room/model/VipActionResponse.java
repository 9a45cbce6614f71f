package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to buying or sending a VIP tier.
 */
public class VipActionResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
