/*
 * Request body for reporting a user: the reported user's id, a category, a title and a message,
 * written under the snake_case keys on each field.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class ReportRequest {
    @SerializedName("reported_id")
    public String reportedId;

    @SerializedName("category")
    public String category;

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;

    /**
     * All four values are set at construction, and the fields stay public and mutable afterwards.
     */
    public ReportRequest(String reportedId, String category, String title, String message) {
        this.reportedId = reportedId;
        this.category = category;
        this.title = title;
        this.message = message;
    }
}
