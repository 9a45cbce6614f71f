/*
 * Holds the latest earning from a reply: a success flag and one item with the diamond amount and
 * the sender's name.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class LastEarningResponse {
    @SerializedName("success")
    private boolean success;

    /**
     * Null when the data key is absent, so check it before reading diamonds.
     */
    @SerializedName("data")
    private EarningItem data;

    public boolean isSuccess() { return success; }
    public EarningItem getData() { return data; }

    public static class EarningItem {
        @SerializedName("diamonds")
        private int diamonds;

        @SerializedName("sender_name")
        private String senderName;

        public int getDiamonds() { return diamonds; }
        public String getSenderName() { return senderName; }
    }
}
