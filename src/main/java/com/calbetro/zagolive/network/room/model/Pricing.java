/*
 * Carries a diamond price and a validity period in days, read from "price_diamonds" and
 * "validity_days" and changeable through setters. It implements Serializable so it can be passed
 * where Java serialization is required.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Pricing implements Serializable {

    @SerializedName("price_diamonds")
    @Expose
    private Integer priceDiamonds;

    @SerializedName("validity_days")
    @Expose
    private Integer validityDays;

    public Pricing() {
    }

    public Integer getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(Integer validityDays) {
        this.validityDays = validityDays;
    }

    public Integer getPriceDiamonds() {
        return priceDiamonds;
    }

    public void setPriceDiamonds(Integer priceDiamonds) {
        this.priceDiamonds = priceDiamonds;
    }
}
