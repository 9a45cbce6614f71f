/*
 * Gson model for a tag list response: a success flag, a message and a list of tags, each with an
 * id, icon, name, category and int status.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TagResponse implements Serializable {
    @SerializedName("message")
    public String message;

    @SerializedName("data")
    public List<TagData> data;

    @SerializedName("success")
    public boolean success;

    public static class TagData implements Serializable {
        @SerializedName("id")
        public int id;

        @SerializedName("tag_icon")
        public String tagIcon;

        @SerializedName("tag_name")
        public String tagName;

        @SerializedName("category")
        public String category;

        /**
         * Kept as the raw int sent; 0 when the key is missing.
         */
        @SerializedName("status")
        public int status;
    }
}
