/*
 * Request body carrying a cover type and the image as Base64 text, both set by the constructor.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class CoverUploadRequest {
    @SerializedName("type")
    public String type;
    
    @SerializedName("image_base64")
    public String imageBase64;
    
    public CoverUploadRequest(String type, String imageBase64) {
        this.type = type;
        this.imageBase64 = imageBase64;
    }
}
