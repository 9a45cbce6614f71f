/*
 * Holds the reply to a gift send: Gson fills the success flag, the message, the gift record, and
 * how its value split among room, receiver and host.
 */
package com.calbetro.zagolive.network.room.model;

import com.calbetro.zagolive.model.GiftItem;
import com.google.gson.annotations.SerializedName;

public class GiftSendResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("gift")
    private GiftItem gift;

    /**
     * Integer rather than int, so each amount is null when the server omits it; callers must check
     * before unboxing.
     */
    @SerializedName("room_contribution")
    private Integer roomContribution;

    @SerializedName("receiver_revenue")
    private Integer receiverRevenue;

    @SerializedName("host_revenue")
    private Integer hostRevenue;

    @SerializedName("host_user_id")
    private String hostUserId;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public GiftItem getGift() { return gift; }
    public Integer getRoomContribution() { return roomContribution; }
    public Integer getReceiverRevenue() { return receiverRevenue; }
    public Integer getHostRevenue() { return hostRevenue; }
    public String getHostUserId() { return hostUserId; }
}
