/*
 * Read-only Gson model for one named link. @SerializedName maps snake_case keys such as link_key
 * onto camelCase fields, and Gson writes the private fields directly, so parsing needs no setters.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

public class Link {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("link_key")
    private String linkKey;

    @SerializedName("description")
    private String description;

    @SerializedName("link_url")
    private String linkUrl;

    /**
     * A plain int, left at 0 when the key is absent.
     */
    @SerializedName("status")
    private int status;

    // Getters
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLinkKey() {
        return linkKey;
    }

    public String getDescription() {
        return description;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getStatus() {
        return status;
    }
}
