/*
 * Holds a settings reply decoded by Gson: a success flag, a message, a list of SettingItem
 * entries, and the user's credit and diamond balances and role.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetSettingsResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Null, not empty, when the reply has no data key, so callers that loop must check first.
     */
    @SerializedName("data")
    private List<SettingItem> data;

    /**
     * Boxed Double, so an absent key gives null; unboxing that into a double throws
     * NullPointerException.
     */
    @SerializedName("user_credits")
    private Double userCredits;

    @SerializedName("user_diamonds")
    private Double userDiamonds;

    @SerializedName("user_role")
    private String userRole;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<SettingItem> getData() {
        return data;
    }

    public Double getUserCredits() {
        return userCredits;
    }

    public Double getUserDiamonds() {
        return userDiamonds;
    }

    public String getUserRole() {
        return userRole;
    }
}
