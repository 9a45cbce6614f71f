/*
 * Gson reply carrying a success flag and the invite template list; a missing success key reads
 * false and a missing data key leaves the list null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The invite templates, in the server's sort order. */
public class InviteTemplateResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<InviteTemplateModel> data;

    public boolean getSuccess() { return success; }
    public List<InviteTemplateModel> getData() { return data; }
}
