/*
 * Lists every reward tier: a status flag and RewardTierItem entries under "data", each with its
 * level, diamond target, images, a decor item id with its validity in days, and a nested
 * DecoreDetails. Gson builds DecoreDetails from the "decore_details" object and leaves it null
 * when that object is absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RewardTiersResponse {

    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private List<RewardTierItem> data;

    public boolean isStatus() {
        return status;
    }

    public List<RewardTierItem> getData() {
        return data;
    }

    /**
     * Unlike RewardProgressResponse.RewardItem, this carries the id, the decor item and its
     * validity, but it has no unlocked flag.
     */
    public static class RewardTierItem {
        @SerializedName("id")
        private int id;

        @SerializedName("tier_level")
        private int tierLevel;

        /**
         * A long, so targets beyond int range fit.
         */
        @SerializedName("target_diamonds")
        private long targetDiamonds;

        @SerializedName("reward_image")
        private String rewardImage;

        @SerializedName("reward_thumbnail")
        private String rewardThumbnail;

        /**
         * A primitive int, so a missing key reads as 0 rather than null, and the same applies to
         * the validity days.
         */
        @SerializedName("reward_decore_item_id")
        private int rewardDecoreItemId;

        @SerializedName("reward_validity_days")
        private int rewardValidityDays;

        @SerializedName("decore_details")
        private DecoreDetails decoreDetails;

        public int getId() {
            return id;
        }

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

        public int getRewardDecoreItemId() {
            return rewardDecoreItemId;
        }

        public int getRewardValidityDays() {
            return rewardValidityDays;
        }

        public DecoreDetails getDecoreDetails() {
            return decoreDetails;
        }
    }

    /**
     * Name, image URL and category of the decor item, all kept as strings exactly as sent.
     */
    public static class DecoreDetails {
        @SerializedName("name")
        private String name;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("category")
        private String category;

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getCategory() {
            return category;
        }
    }
}
