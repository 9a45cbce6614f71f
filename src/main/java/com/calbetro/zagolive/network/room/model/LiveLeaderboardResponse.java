/*
 * Holds a live leaderboard reply decoded by Gson. Ranked senders arrive as LeaderboardItem
 * entries, each with the rewards it has unlocked, and the tier table arrives as RewardTierConfig
 * entries. The outcome flag uses the key status, not success as in the sibling replies, so its
 * getter is isStatus. Both lists are null when their keys are absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveLeaderboardResponse {

    @SerializedName("status")
    private boolean status;

    @SerializedName("leaderboard")
    private List<LeaderboardItem> leaderboard;

    @SerializedName("tiers_config")
    private List<RewardTierConfig> tiersConfig;

    public boolean isStatus() { return status; }

    public List<LeaderboardItem> getLeaderboard() { return leaderboard; }

    public List<RewardTierConfig> getTiersConfig() { return tiersConfig; }

    public static class LeaderboardItem {

        @SerializedName("user_id")
        private String userId;

        @SerializedName("name")
        private String name;

        @SerializedName("profile_pic")
        private String profilePic;

        @SerializedName("user_level")
        private int userLevel;

        @SerializedName("rich_level")
        private int richLevel;

        @SerializedName("gender")
        private String gender;

        /**
         * Held as long, as is targetDiamonds in RewardTierConfig, so large totals fit without int
         * overflow.
         */
        @SerializedName("total_sent")
        private long totalSent;

        /**
         * Null when the key is absent; each entry names its tier by level and reward name.
         */
        @SerializedName("unlocked_rewards")
        private List<UnlockedReward> unlockedRewards;

        public String getUserId() { return userId; }

        public String getName() { return name; }

        public String getProfilePic() { return profilePic; }

        public int getUserLevel() { return userLevel; }

        public int getRichLevel() { return richLevel; }

        public String getGender() { return gender; }

        public long getTotalSent() { return totalSent; }

        public List<UnlockedReward> getUnlockedRewards() { return unlockedRewards; }
    }

    public static class UnlockedReward {

        /**
         * tierLevel is the only field UnlockedReward shares with RewardTierConfig, so it is the
         * value available for pairing an unlocked reward with its tier's thumbnail and target.
         */
        @SerializedName("tier_level")
        private int tierLevel;

        @SerializedName("reward_name")
        private String rewardName;

        public int getTierLevel() { return tierLevel; }

        public String getRewardName() { return rewardName; }
    }

    public static class RewardTierConfig {

        /**
         * id and tierLevel come from separate keys, so an entry's row id is not its tier number.
         */
        @SerializedName("id")
        private int id;

        @SerializedName("tier_level")
        private int tierLevel;

        @SerializedName("target_diamonds")
        private long targetDiamonds;

        @SerializedName("reward_thumbnail")
        private String rewardThumbnail;

        /**
         * The JSON keys are spelled decore_name and decore_category, and the Java names follow
         * that spelling.
         */
        @SerializedName("decore_name")
        private String decoreName;

        @SerializedName("decore_category")
        private String decoreCategory;

        public int getId() { return id; }

        public int getTierLevel() { return tierLevel; }

        public long getTargetDiamonds() { return targetDiamonds; }

        public String getRewardThumbnail() { return rewardThumbnail; }

        public String getDecoreName() { return decoreName; }

        public String getDecoreCategory() { return decoreCategory; }
    }
}
