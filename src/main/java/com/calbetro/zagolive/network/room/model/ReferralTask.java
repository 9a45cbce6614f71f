/*
 * One referral task definition: a name, a description, a target count to reach, a coin reward, a
 * badge label, an active flag and a sort position. The three string getters replace null with a
 * default, so callers never receive null from them.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class ReferralTask {

    @SerializedName("id")
    private int id;

    @SerializedName("task_name")
    private String taskName;

    @SerializedName("task_description")
    private String taskDescription;

    @SerializedName("target_count")
    private int targetCount;

    /**
     * The reward is a long, unlike the int counts beside it.
     */
    @SerializedName("task_reward_coins")
    private long taskRewardCoins;

    @SerializedName("badge_tag")
    private String badgeTag;

    /**
     * The active state arrives as an int, not a boolean, and this class does not interpret it.
     */
    @SerializedName("is_active")
    private int isActive;

    @SerializedName("sort_order")
    private int sortOrder;

    // ─── Getters ───────────────────────────────────────────────────────

    public int getId() {
        return id;
    }

    public String getTaskName() {
        // Only null is replaced with ""; an empty string from the server is returned as is.
        return taskName != null ? taskName : "";
    }

    public String getTaskDescription() {
        return taskDescription != null ? taskDescription : "";
    }

    public int getTargetCount() {
        return targetCount;
    }

    public long getTaskRewardCoins() {
        return taskRewardCoins;
    }

    public String getBadgeTag() {
        // Falls back to "Bonus" when badge_tag is missing or null; an explicit empty string is
        // returned unchanged.
        return badgeTag != null ? badgeTag : "Bonus";
    }

    public int getIsActive() {
        return isActive;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
