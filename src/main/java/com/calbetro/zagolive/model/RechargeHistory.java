/*
 * One recharge record as parsed by Gson: each private field is bound by @SerializedName to a
 * snake_case JSON key, such as target_user_id to targetUserId, and is exposed through getters
 * only.
 */
package com.calbetro.zagolive.model;

import com.google.gson.annotations.SerializedName;

/**
 * With no setters, the fields are assigned only through Gson reflection; a key missing from the
 * JSON leaves a string null, diamonds 0 and amount 0.0.
 */
@SuppressWarnings("unused")
public class RechargeHistory {

    @SerializedName("id")
    private String id;

    @SerializedName("seller_id")
    private String sellerId;

    @SerializedName("target_user_id")
    private String targetUserId;

    @SerializedName("diamonds")
    private int diamonds;

    /**
     * amount is a double while diamonds is an int, so a fractional amount parses, but a fractional
     * diamonds value such as 12.5 makes Gson fail to parse the record.
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("status")
    private String status;

    /**
     * Kept as the raw server string; no date parsing happens here.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("target_user_name")
    private String targetUserName;

    @SerializedName("target_profile_img")
    private String targetProfileImg;

    @SerializedName("package_name")
    private String packageName;

    @SerializedName("payment_method")
    private String paymentMethod;

    @SerializedName("account_number")
    private String accountNumber;

    @SerializedName("transaction_id")
    private String transactionId;

    @SerializedName("admin_note")
    private String adminNote;

    public String getId() { return id; }
    public String getSellerId() { return sellerId; }
    public String getTargetUserId() { return targetUserId; }
    public int getDiamonds() { return diamonds; }
    public double getAmount() { return amount; }
    public String getStatus() { return status; }
    public String getCreatedAt() { return createdAt; }
    public String getTargetUserName() { return targetUserName; }
    public String getTargetProfileImg() { return targetProfileImg; }
    public String getPackageName() { return packageName; }
    public String getPaymentMethod() { return paymentMethod; }
    public String getAccountNumber() { return accountNumber; }
    public String getTransactionId() { return transactionId; }
    public String getAdminNote() { return adminNote; }
}
