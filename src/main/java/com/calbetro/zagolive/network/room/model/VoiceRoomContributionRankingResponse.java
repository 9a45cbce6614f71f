/*
 * Wraps a contribution-ranking reply: a success flag, a message and a list of ranked users, each
 * with profile fields, a level, a level icon, an active frame and a total_sent count. Gson fills
 * the private fields, and callers only read them through getters. Both the outer class and
 * RankingItem implement Serializable, so the whole reply, list included, can be written with Java
 * serialization; an item type that was not Serializable would make that write fail with
 * NotSerializableException.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VoiceRoomContributionRankingResponse implements Serializable {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Null when the key is absent. Items keep the order they have in the JSON; nothing here sorts
     * them by total sent.
     */
    @SerializedName("ranking")
    private List<RankingItem> ranking;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<RankingItem> getRanking() {
        return ranking;
    }

    public static class RankingItem implements Serializable {

        @SerializedName("gender")
        private String gender;

        @SerializedName("country")
        private String country;

        @SerializedName("user_id")
        private String userId;

        @SerializedName("name")
        private String name;

        @SerializedName("profile_pic")
        private String profilePic;

        /**
         * Kept as a long so large running totals do not overflow an int; a missing key reads as 0.
         */
        @SerializedName("total_sent")
        private long totalSent;

        /**
         * A missing level reads as 0.
         */
        @SerializedName("level")
        private int level;

        @SerializedName("level_icon")
        private String levelIcon;

        @SerializedName("active_frame")
        private String activeFrame;

        public String getGender() {
            return gender;
        }

        public String getCountry() {
            return country;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getProfilePic() {
            return profilePic;
        }

        public long getTotalSent() {
            return totalSent;
        }

        public int getLevel() {
            return level;
        }

        public String getLevelIcon() {
            return levelIcon;
        }

        public String getActiveFrame() {
            return activeFrame;
        }
    }
}
