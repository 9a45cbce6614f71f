/*
 * Wraps one page of recharge orders: a success flag, a message, the RechargeRequestItem list under
 * "data" and a Pagination object for the page position.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RechargeRequestsResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Null rather than empty when the "data" key is absent.
     */
    @SerializedName("data")
    private List<RechargeRequestItem> data;

    @SerializedName("pagination")
    private Pagination pagination;


    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<RechargeRequestItem> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }

}
