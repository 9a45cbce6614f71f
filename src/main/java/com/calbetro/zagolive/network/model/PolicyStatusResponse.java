/*
 * Read-only Gson model for a policy status reply. It holds a success flag and message, one
 * PolicyProgress with totals and claimed milestone numbers, and a list of PlatformPolicy entries,
 * each with a diamond target, commission percent, reward and description. Gson fills the private
 * fields from snake_case keys via @SerializedName, and the getters only return them. Absent keys
 * leave null lists and zero numbers.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PolicyStatusResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("progress")
    private PolicyProgress progress;

    @SerializedName("policies")
    private List<PlatformPolicy> policies;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public PolicyProgress getProgress() {
        return progress;
    }

    public List<PlatformPolicy> getPolicies() {
        return policies;
    }

    // =======================================================================
    // Inner Class: Progress
    // =======================================================================
    public static class PolicyProgress {

        @SerializedName("id")
        private int id;

        @SerializedName("seller_id")
        private String sellerId;

        /**
         * Totals are doubles, so fractional amounts from the server are kept; 0.0 also stands for
         * an absent key.
         */
        @SerializedName("total_purchased_diamonds")
        private double totalPurchasedDiamonds;

        @SerializedName("total_policy_points")
        private double totalPolicyPoints;

        /**
         * Null when the key is absent. Gson fills it with Integer values, so a JSON value such as
         * 2.5 here makes parsing fail.
         */
        @SerializedName("claimed_milestones")
        private List<Integer> claimedMilestones;

        @SerializedName("updated_at")
        private String updatedAt;

        public int getId() {
            return id;
        }

        public String getSellerId() {
            return sellerId;
        }

        public double getTotalPurchasedDiamonds() {
            return totalPurchasedDiamonds;
        }

        public double getTotalPolicyPoints() {
            return totalPolicyPoints;
        }

        public List<Integer> getClaimedMilestones() {
            return claimedMilestones;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }
    }

    // =======================================================================
    // Inner Class: Policy
    // =======================================================================
    public static class PlatformPolicy {

        @SerializedName("id")
        private int id;

        @SerializedName("target_diamonds")
        private double targetDiamonds;

        /**
         * The percent is kept as sent, with no scaling to a fraction here.
         */
        @SerializedName("commission_percent")
        private double commissionPercent;

        /**
         * reward_diamonds is an int while target_diamonds is a double, so a fractional reward
         * value makes parsing fail.
         */
        @SerializedName("reward_diamonds")
        private int rewardDiamonds;

        @SerializedName("description")
        private String description;

        @SerializedName("created_at")
        private String createdAt;

        public int getId() {
            return id;
        }

        public double getTargetDiamonds() {
            return targetDiamonds;
        }

        public double getCommissionPercent() {
            return commissionPercent;
        }

        public int getRewardDiamonds() {
            return rewardDiamonds;
        }

        public String getDescription() {
            return description;
        }

        public String getCreatedAt() {
            return createdAt;
        }
    }
}
