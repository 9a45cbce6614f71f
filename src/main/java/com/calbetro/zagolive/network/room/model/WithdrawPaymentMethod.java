/*
 * Describes one withdrawal method as Gson reads it from JSON: a name, two icon URLs, account
 * details, a method type, a note, minimum and maximum amounts, a status code and a map of extra
 * string fields. The class has no setters, so callers only read it.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class WithdrawPaymentMethod {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("icon")
    private String icon;

    @SerializedName("icon_big")
    private String iconBig;

    @SerializedName("account_number")
    private String accountNumber;

    @SerializedName("account_type")
    private String accountType;

    @SerializedName("method_type")
    private String methodType;

    @SerializedName("note")
    private String note;

    /**
     * Missing amounts read as 0.0, and nothing here checks that the minimum is at most the maximum
     * or that an amount falls inside the range.
     */
    @SerializedName("min_amount")
    private double minAmount;

    @SerializedName("max_amount")
    private double maxAmount;

    /**
     * Built by Gson from a JSON object whose values are strings; null when the key is absent.
     */
    @SerializedName("fields")
    private Map<String, String> fields;

    /**
     * A raw status code; this class gives its values no meaning.
     */
    @SerializedName("status")
    private int status;

    public WithdrawPaymentMethod() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconBig() {
        return iconBig;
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

    public Map<String, String> getFields() {
        return fields;
    }

    public int getStatus() {
        return status;
    }

}
