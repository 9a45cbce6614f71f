/*
 * Reply for a user's referrals: a list of ReferralUser entries plus three summary counts, all
 * exposed through read-only getters.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReferralListResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("referrals")
    private List<ReferralUser> referrals;

    /**
     * The counts arrive as strings, not numbers, so callers must parse them before doing
     * arithmetic.
     */
    @SerializedName("total_refer")
    private String totalRefer;

    @SerializedName("pending_refer")
    private String pendingRefer;

    /**
     * The field name differs from its key: "total_earned" maps to totalEarn and getTotalEarn.
     */
    @SerializedName("total_earned")
    private String totalEarn;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }

    public List<ReferralUser> getReferrals() {
        return referrals;
    }

    public String getTotalRefer() {
        return totalRefer;
    }

    public String getPendingRefer() {
        return pendingRefer;
    }

    public String getTotalEarn() {
        return totalEarn;
    }
}
