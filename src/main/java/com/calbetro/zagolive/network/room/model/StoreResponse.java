package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the store list. data and pagination stay null when their keys are missing.
 */
public class StoreResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<StoreItem> data;

    @SerializedName("pagination")
    private Pagination pagination;

    public boolean getSuccess() { return success; }
    public List<StoreItem> getData() { return data; }
    public Pagination getPagination() { return pagination; }
}
