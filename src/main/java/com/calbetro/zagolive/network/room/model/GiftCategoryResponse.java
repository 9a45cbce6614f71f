/*
 * Gson reply listing gift tabs as id and name pairs, with a success flag that reads false when its
 * key is missing.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gift tabs. data stays null when the key is missing.
 */
public class GiftCategoryResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<Category> data;

    public boolean isSuccess() { return success; }
    public List<Category> getData() { return data; }

    public static class Category {

        /**
         * A missing id key reads 0, so that tab has id 0.
         */
        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        public int getId() { return id; }
        public String getName() { return name; }
    }
}
