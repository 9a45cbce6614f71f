/*
 * Read-only row for one seller package: Gson fills the private fields from snake_case keys, and
 * only getters expose them.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

public class DiamondSellerPackage {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("diamonds")
    private int diamonds;

    /**
     * price_bdt is a double, so the price is held as floating point, while currency_type is a
     * separate string.
     */
    @SerializedName("price_bdt")
    private double priceBdt;

    @SerializedName("currency_type")
    private String currencyType;

    /**
     * status is a plain int, and it reads 0 when absent.
     */
    @SerializedName("status")
    private int status;

    @SerializedName("created_at")
    private String createdAt;

    public int getId() { return id; }
    public String getName() { return name; }
    public int getDiamonds() { return diamonds; }
    public double getPriceBdt() { return priceBdt; }
    public String getCurrencyType() { return currencyType; }
    public int getStatus() { return status; }
    public String getCreatedAt() { return createdAt; }
}
