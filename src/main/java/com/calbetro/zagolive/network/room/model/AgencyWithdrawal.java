/*
 * Read-only Gson model for one withdrawal row in an agency listing. Each field is filled from the
 * JSON key in its annotation and exposed through a getter. Every value, including amount and
 * commission, arrives as a String, so any arithmetic needs parsing first.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class AgencyWithdrawal {
    
    @SerializedName("host_name")
    private String hostName;
    
    @SerializedName("host_id")
    private String hostId;
    
    @SerializedName("amount")
    private String amount;
    
    @SerializedName("commission")
    private String commission;
    
    @SerializedName("status")
    private String status;
    
    @SerializedName("date")
    private String date;
    
    public String getHostName() {
        return hostName;
    }
    
    public String getHostId() {
        return hostId;
    }
    
    public String getAmount() {
        return amount;
    }
    
    public String getCommission() {
        return commission;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getDate() {
        return date;
    }
}
