/*
 * Public-field holder for the referral task list: a success flag, a total count and the
 * ReferralTask entries under "data".
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReferralTasksResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("total")
    public int total;

    @SerializedName("data")
    public List<ReferralTask> data;
}
