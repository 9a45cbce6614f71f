/*
 * Gson envelope for emoji categories: a success flag and the EmojiCategory list, which stays null
 * when the data key is absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmojiCategoryResponse {
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("data")
    private List<EmojiCategory> data;
    
    public boolean isSuccess() {
        return success;
    }
    
    public List<EmojiCategory> getData() {
        return data;
    }
}
