/*
 * Gson reply holding a success flag, a message and the admin list for one room.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Admins of a voice room, in the shape AdminsAdapter shows.
 */
public class RoomAdminsResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Uses room.model.SearchUserItem, the variant that also carries worn decorations; null when
     * the key is missing.
     */
    @SerializedName("data")
    private List<SearchUserItem> data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public List<SearchUserItem> getData() { return data; }
}
