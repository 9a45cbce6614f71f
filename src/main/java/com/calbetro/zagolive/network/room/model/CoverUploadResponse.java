/*
 * Gson reply to a cover upload: success flag, message, stored image URL and update count, read as
 * public fields.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class CoverUploadResponse {
    @SerializedName("success")
    public boolean success;
    
    @SerializedName("message")
    public String message;
    
    @SerializedName("image_url")
    public String imageUrl;
    
    @SerializedName("update_count")
    public int updateCount;
}
