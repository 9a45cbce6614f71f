/*
 * Gson envelope for the agency withdrawal list: a success flag and message, the pending commission
 * total as a String, and the list of AgencyWithdrawal rows.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AgencyWithdrawalResponse {
    
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("message")
    private String message;
    
    @SerializedName("total_commission_pending")
    private String totalCommissionPending;
    
    @SerializedName("withdrawals")
    private List<AgencyWithdrawal> withdrawals;
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getMessage() {
        return message;
    }
    
    /**
     * Returns null, not an empty list, when the JSON has no withdrawals key.
     */
    public List<AgencyWithdrawal> getWithdrawals() {
        return withdrawals;
    }
    
    public String getTotalCommissionPending() {
        return totalCommissionPending;
    }
}
