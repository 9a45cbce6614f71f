/*
 * Holds one payment option read from JSON, with each field filled from the snake_case key on its
 * @SerializedName, and a second constructor that builds the same shape from a
 * WithdrawPaymentMethod. There are getters but no setters, so values are fixed once the object is
 * built. Numeric fields are primitives, so a missing id, min_amount or max_amount reads as 0
 * rather than null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PaymentMethod {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("icon")
    private String icon;

    @SerializedName("note")
    private String note;

    @SerializedName("method_type")
    private String methodType;

    @SerializedName("account_type")
    private String accountType;

    @SerializedName("account_number")
    private String accountNumber;

    @SerializedName("min_amount")
    private double minAmount;

    @SerializedName("max_amount")
    private double maxAmount;

    /**
     * Extra key/value details for the method; this stays null when the JSON has no "fields" key.
     */
    @SerializedName("fields")
    private Map<String, String> fields;

    /**
     * No-argument constructor used when Gson or a caller needs an empty instance to fill.
     */
    public PaymentMethod() {
    }

    /**
     * Copies all ten fields from the withdraw variant through its getters, so both types expose
     * the same values; the fields map reference is stored as it is returned, and no copy is made
     * here.
     */
    public  PaymentMethod(WithdrawPaymentMethod withdrawPaymentMethod){
        this.id = withdrawPaymentMethod.getId();
        this.name = withdrawPaymentMethod.getName();
        this.icon = withdrawPaymentMethod.getIcon();
        this.note = withdrawPaymentMethod.getNote();
        this.methodType = withdrawPaymentMethod.getMethodType();
        this.accountType = withdrawPaymentMethod.getAccountType();
        this.accountNumber =withdrawPaymentMethod.getAccountNumber();
        this.minAmount = withdrawPaymentMethod.getMinAmount();
        this.maxAmount = withdrawPaymentMethod.getMaxAmount();
        this.fields = withdrawPaymentMethod.getFields();

    }

    public int getId() {
        return id;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getMethodType() {
        return methodType;
    }

    public String getNote() {
        return note;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
