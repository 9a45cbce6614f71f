/*
 * Gson-mapped reply to a diamond seller's recharge request, carrying a success flag and the
 * server's message.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

public class DiamondSellerRechargeResponse {

    /**
     * An absent key leaves this false, the primitive default.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
