package com.calbetro.zagolive.network.model;

import com.calbetro.zagolive.model.RechargeHistory;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Used by both the seller's recharge history and the deposit history. data stays null when the
 * key is absent.
 */
public class DiamondSellerHistoryResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<RechargeHistory> data;

    public boolean isSuccess() { return success; }
    public List<RechargeHistory> getData() { return data; }
}
