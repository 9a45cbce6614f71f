/*
 * Gson reply to a user search: a success flag that reads false when absent, and found users, null
 * when the data key is missing.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchUserResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<SearchUserItem> data;

    public boolean isSuccess() { return success; }
    public List<SearchUserItem> getData() { return data; }
}
