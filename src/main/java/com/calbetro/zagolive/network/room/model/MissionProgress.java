/*
 * Holds one mission's progress as Gson fills it, read-only through its getters.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class MissionProgress {

    /**
     * This key is camelCase "missionNum" while the keys beside it are snake_case. Changing the
     * annotation to snake_case would stop it matching, and the field would stay 0.
     */
    @SerializedName("missionNum")
    private int missionNum;

    @SerializedName("target")
    private int target;

    /**
     * current and target are independent values. is_completed comes from the server and is not
     * computed here from current >= target.
     */
    @SerializedName("current")
    private int current;

    @SerializedName("is_completed")
    private boolean isCompleted;

    @SerializedName("reward_claimed")
    private boolean rewardClaimed;

    @SerializedName("diamonds")
    private int diamonds;

    @SerializedName("status")
    private String status;

    // Getters
    public int getMissionNum() { return missionNum; }
    public int getTarget() { return target; }
    public int getCurrent() { return current; }
    public boolean isCompleted() { return isCompleted; }
    public boolean isRewardClaimed() { return rewardClaimed; }
    public int getDiamonds() { return diamonds; }
    public String getStatus() { return status; }
}
