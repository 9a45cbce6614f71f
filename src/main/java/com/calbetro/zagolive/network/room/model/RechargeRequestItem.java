/*
 * A single recharge order row: an order id, a package id, the amount paid and its currency, a
 * diamond count, the payment method's display name, a status and two timestamps. Gson fills every
 * field from its snake_case key, and the class only offers getters.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class RechargeRequestItem {

    @SerializedName("id")
    private int id;

    @SerializedName("order_id")
    private String orderId;

    @SerializedName("package_id")
    private int packageId;

    /**
     * amount is a double, so money values carry binary floating-point rounding (0.1 is not stored
     * exactly).
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("currency")
    private String currency;

    @SerializedName("diamonds")
    private int diamonds;

    @SerializedName("payment_method_name")
    private String paymentMethodName;

    /**
     * status and both timestamps are raw strings, with no enum mapping or date parsing here.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    public int getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPackageId() {
        return packageId;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public int getDiamonds() {
        return diamonds;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
