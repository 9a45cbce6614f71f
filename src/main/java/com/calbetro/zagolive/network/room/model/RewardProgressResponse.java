/*
 * Reports progress toward reward tiers: a status flag and a Progress object holding a running
 * total, a timer window as start and end strings, the remaining time in milliseconds and a list of
 * RewardItem tiers. Gson builds the nested objects from the nested JSON, and any that are missing
 * stay null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RewardProgressResponse {

    @SerializedName("status")
    private boolean status;

    @SerializedName("progress")
    private Progress progress;

    public boolean isStatus() {
        return status;
    }

    public Progress getProgress() {
        return progress;
    }

    public static class Progress {
        /**
         * A long, so totals above int's limit of 2,147,483,647 still fit.
         */
        @SerializedName("total_sent_by_me")
        private long totalSentByMe;

        @SerializedName("timer_start_date")
        private String timerStartDate;

        @SerializedName("timer_end_date")
        private String timerEndDate;

        /**
         * The remaining time is supplied directly, so a caller does not need to parse the date
         * strings to get it; for example, 90000 means 90 seconds.
         */
        @SerializedName("remaining_time_ms")
        private long remainingTimeMs;

        @SerializedName("rewards")
        private List<RewardItem> rewards;

        public long getTotalSentByMe() {
            return totalSentByMe;
        }

        public String getTimerStartDate() {
            return timerStartDate;
        }

        public String getTimerEndDate() {
            return timerEndDate;
        }

        public long getRemainingTimeMs() {
            return remainingTimeMs;
        }

        public List<RewardItem> getRewards() {
            return rewards;
        }
    }

    /**
     * One tier entry. isUnlocked comes from the server and is not computed here by comparing
     * totalSentByMe with targetDiamonds.
     */
    public static class RewardItem {
        @SerializedName("tier_level")
        private int tierLevel;

        @SerializedName("target_diamonds")
        private long targetDiamonds;

        @SerializedName("reward_image")
        private String rewardImage;

        @SerializedName("reward_thumbnail")
        private String rewardThumbnail;

        /**
         * A missing key reads as false, which is the locked state.
         */
        @SerializedName("is_unlocked")
        private boolean isUnlocked;

        public int getTierLevel() {
            return tierLevel;
        }

        public long getTargetDiamonds() {
            return targetDiamonds;
        }

        public String getRewardImage() {
            return rewardImage;
        }

        public String getRewardThumbnail() {
            return rewardThumbnail;
        }

        public boolean isUnlocked() {
            return isUnlocked;
        }
    }
}
