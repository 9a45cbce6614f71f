/*
 * Gson reply with a success flag and the VIP tier list; data stays null when its key is absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VipListResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<VipTierModel> data;

    public boolean isSuccess() { return success; }
    public List<VipTierModel> getData() { return data; }
}
