/*
 * Builds a recharge body once through the constructor, and Gson writes it under the snake_case
 * keys target_user_id, diamonds and amount.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

public class DiamondSellerRechargeRequest {

    @SerializedName("target_user_id")
    private String targetUserId;

    @SerializedName("diamonds")
    private int diamonds;

    /**
     * amount is a double while diamonds is an int, the same types DiamondSellerPackage uses for
     * its price and diamonds.
     */
    @SerializedName("amount")
    private double amount;

    public DiamondSellerRechargeRequest(String targetUserId, int diamonds, double amount) {
        this.targetUserId = targetUserId;
        this.diamonds = diamonds;
        this.amount = amount;
    }

    public String getTargetUserId() { return targetUserId; }
    public int getDiamonds() { return diamonds; }
    public double getAmount() { return amount; }
}
