/*
 * Request body with a VIP id and an optional recipient id, written by Gson under vip_id and
 * recipient_id.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class VipActionRequest {
    @SerializedName("vip_id")
    private int vipId;

    @SerializedName("recipient_id")
    private String recipientId;

    /**
     * Leaves recipientId null.
     */
    public VipActionRequest(int vipId) {
        this.vipId = vipId;
    }

    public VipActionRequest(int vipId, String recipientId) {
        this.vipId = vipId;
        this.recipientId = recipientId;
    }
}
