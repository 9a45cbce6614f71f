/*
 * Gson reply with a success flag and the SVIP tier list; data stays null when its key is absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SvipListResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<SvipTierModel> data;

    public boolean isSuccess() { return success; }
    public List<SvipTierModel> getData() { return data; }
}
