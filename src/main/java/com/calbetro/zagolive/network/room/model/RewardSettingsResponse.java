/*
 * Reward configuration reply: a status flag and a RewardSettingsData object with the reward
 * interval in minutes, the amount per interval, the maximum streaming time in minutes and a
 * max-time bonus amount.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class RewardSettingsResponse {

    /**
     * These two fields are unannotated, so they map to the keys "status" and "data" by field name.
     */
    private boolean status;
    private RewardSettingsData data;

    public boolean isStatus() {
        return status;
    }

    public RewardSettingsData getData() {
        return data;
    }

    public static class RewardSettingsData {

        /**
         * All four values are ints. A missing key reads as 0, which a caller using the interval as
         * a divisor has to handle.
         */
        @SerializedName("reward_interval_min")
        private int rewardIntervalMin;

        @SerializedName("interval_reward_amount")
        private int intervalRewardAmount;

        @SerializedName("max_streaming_time_min")
        private int maxStreamingTimeMin;

        @SerializedName("max_time_bonus_amount")
        private int maxTimeBonusAmount;

        public int getRewardIntervalMin() {
            return rewardIntervalMin;
        }

        public int getIntervalRewardAmount() {
            return intervalRewardAmount;
        }

        public int getMaxStreamingTimeMin() {
            return maxStreamingTimeMin;
        }

        public int getMaxTimeBonusAmount() {
            return maxTimeBonusAmount;
        }
    }
}
