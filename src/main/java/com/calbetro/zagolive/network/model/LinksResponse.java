package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Named app links; with a link_key the list holds just that link. data stays null when the key is
 * absent.
 */
public class LinksResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<Link> data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public List<Link> getData() { return data; }
}
