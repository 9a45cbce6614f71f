/*
 * Gson fills both fields from the reply; a missing success key reads false and a missing message
 * key stays null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a store or room-lock purchase.
 */
public class PurchaseResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
