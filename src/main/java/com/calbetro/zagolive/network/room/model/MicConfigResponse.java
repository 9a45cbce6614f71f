/*
 * Holds the list of mic configurations. Both classes implement Serializable so a whole response
 * can pass through Java serialization.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Response model for mic configuration
 */
public class MicConfigResponse implements Serializable {

    @SerializedName("success")
    public boolean success;

    @SerializedName("message")
    public String message;

    @SerializedName("data")
    public List<MicConfigData> data;

    /**
     * Individual mic configuration
     */
    public static class MicConfigData implements Serializable {

        /**
         * This nested class must stay Serializable too, or serializing a response with a non-empty
         * list throws NotSerializableException.
         */
        @SerializedName("id")
        public int id;

        @SerializedName("mic_count")
        public int micCount;

        @SerializedName("diamond_price")
        public int diamondPrice;

        /**
         * is_free and is_unlocked stay as int with no boolean helper, so callers compare the
         * values themselves.
         */
        @SerializedName("is_free")
        public int isFree;

        @SerializedName("is_unlocked")
        public int isUnlocked;
    }
}
