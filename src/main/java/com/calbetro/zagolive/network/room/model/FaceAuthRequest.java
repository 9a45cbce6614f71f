/*
 * Request body pairing a Base64 face image with its embedding vector. Gson writes the float list
 * as a JSON number array.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaceAuthRequest {
    
    @SerializedName("image_base64")
    public String imageBase64;
    
    @SerializedName("embedding")
    public List<Float> embedding;
    
    public FaceAuthRequest(String imageBase64, List<Float> embedding) {
        this.imageBase64 = imageBase64;
        this.embedding = embedding;
    }
}
