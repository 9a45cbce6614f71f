/*
 * Holds one entry of a viewer list. Gson fills it with the join record in ViewerData and the
 * viewer's users and user_profile sections. There are no setters, so values come only from the
 * JSON.
 */
package com.calbetro.zagolive.network.room.model;

import com.calbetro.zagolive.network.model.UserProfile;
import com.google.gson.annotations.SerializedName;

public class LiveViewerItem {

    /**
     * Null when the entry has no "data" object; the two sections below are likewise null when
     * their keys are missing.
     */
    @SerializedName("data")
    private ViewerData data;

    @SerializedName("users")
    private Users users;

    @SerializedName("user_profile")
    private UserProfile userProfile;

    // Nested ViewerData class
    public static class ViewerData {
        /**
         * id, join_time and is_active stay as text. is_active is not turned into a boolean here,
         * so callers compare its text themselves.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("live_streaming_id")
        private String liveStreamingId;

        @SerializedName("viewer_user_id")
        private String viewerUserId;

        @SerializedName("join_time")
        private String joinTime;

        @SerializedName("is_active")
        private String isActive;

        // Getters
        public String getId() {
            return id;
        }

        public String getLiveStreamingId() {
            return liveStreamingId;
        }

        public String getViewerUserId() {
            return viewerUserId;
        }

        public String getJoinTime() {
            return joinTime;
        }

        public String getIsActive() {
            return isActive;
        }
    }

    // Getters
    public ViewerData getData() {
        return data;
    }

    public Users getUsers() {
        return users;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
