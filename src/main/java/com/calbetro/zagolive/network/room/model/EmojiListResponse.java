/*
 * Gson envelope for an emoji list: a success flag and the EmojiItem list, which is null when the
 * data key is absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmojiListResponse {
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("data")
    private List<EmojiItem> data;
    
    public boolean isSuccess() {
        return success;
    }
    
    public List<EmojiItem> getData() {
        return data;
    }
}
