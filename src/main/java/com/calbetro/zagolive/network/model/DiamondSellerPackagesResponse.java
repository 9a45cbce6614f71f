/*
 * Wraps the list of seller packages with a success flag, a message, a payment note and two
 * switches. Gson fills the private fields, and getters expose them read-only.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiamondSellerPackagesResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * data stays null when the key is missing, so getData then returns null.
     */
    @SerializedName("data")
    private List<DiamondSellerPackage> data;

    @SerializedName("payment_note")
    private String paymentNote;

    // Both default to true when the field is absent from the JSON.
    @SerializedName("deposit_enabled")
    private boolean depositEnabled = true;

    @SerializedName("payment_form_required")
    private boolean paymentFormRequired = true;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public List<DiamondSellerPackage> getData() { return data; }
    public String getPaymentNote() { return paymentNote; }
    public boolean isDepositEnabled() { return depositEnabled; }
    public boolean isPaymentFormRequired() { return paymentFormRequired; }
}
