/*
 * Maps the JSON body of a live-streaming call onto Java objects through Gson, which fills each
 * field from the key in its @SerializedName annotation, not from the Java field name. The outer
 * object carries a success flag and a message, plus four sections: the stream record in
 * LiveStreamingData, users, user_profile and agora_settings. Every method only reads or writes one
 * field, so there is no call order to keep. A key absent from the JSON leaves its field at the
 * Java default: null for objects and false for success.
 */
package com.calbetro.zagolive.network.room.model;

import com.calbetro.zagolive.network.model.UserProfile;
import com.google.gson.annotations.SerializedName;

public class LiveStreamingResponse {

    /**
     * A missing "success" key decodes to false, the same as an explicit false, so the two cases
     * cannot be told apart from this field alone.
     */
    @SerializedName("success")
    private boolean success;

    /**
     * Server text passed through unchanged; null when the key is absent.
     */
    @SerializedName("message")
    private String message;

    /**
     * Null when the body has no "data" object, so callers check it before calling any
     * LiveStreamingData getter.
     */
    @SerializedName("data")
    private LiveStreamingData data;

    /**
     * This section and the two below are each parsed by the type of the same name, and each is
     * null on its own when its key is missing.
     */
    @SerializedName("users")
    private Users users;

    @SerializedName("user_profile")
    private UserProfile userProfile;

    @SerializedName("agora_settings")
    private AgoraSettings agoraSettings;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Setters sit beside the getters, so an instance can be built or patched in code as well as
     * filled by Gson.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LiveStreamingData getData() {
        return data;
    }

    public void setData(LiveStreamingData data) {
        this.data = data;
    }

    public Users getUsers() {
        return users;
    }

    public void setUsers(Users users) {
        this.users = users;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public AgoraSettings getAgoraSettings() {
        return agoraSettings;
    }

    public void setAgoraSettings(AgoraSettings agoraSettings) {
        this.agoraSettings = agoraSettings;
    }

    // Nested Data class
    public static class LiveStreamingData {

        /**
         * Every value in this section is typed as String, including counts, durations, flags and
         * IDs. Gson also reads a bare JSON number into a String field, so 42 and "42" both arrive
         * as the text "42", and callers parse any number themselves.
         */
        @SerializedName("live_streaming_id")
        private String liveStreamingId;

        @SerializedName("user_id")
        private String userId;

        @SerializedName("live_streaming_name")
        private String liveStreamingName;

        @SerializedName("live_streaming_icon")
        private String liveStreamingIcon;

        /**
         * The Agora app ID, channel name, tokens and uids are all kept as text, so any numeric
         * conversion of a uid is left to the caller.
         */
        @SerializedName("agora_app_id")
        private String agoraAppId;

        @SerializedName("agora_channel_name")
        private String agoraChannelName;

        /**
         * Host and audience each get their own token and uid keys; both pairs are mapped even if a
         * given caller reads only one of them.
         */
        @SerializedName("agora_host_token")
        private String agoraHostToken;

        @SerializedName("agora_audience_token")
        private String agoraAudienceToken;

        @SerializedName("agora_host_uid")
        private String agoraHostUid;

        @SerializedName("agora_audience_uid")
        private String agoraAudienceUid;

        @SerializedName("host_name")
        private String hostName;

        @SerializedName("host_profile_img")
        private String hostProfileImg;

        /**
         * Mapped from its own key, independent of hostProfileImg; neither value is derived from
         * the other here.
         */
        @SerializedName("host_profile_img_full_url")
        private String hostProfileImgFullUrl;

        @SerializedName("start_live_streaming")
        private String startLiveStreaming;

        /**
         * Kept as text, so a check on it has to compare with equals, since == on Strings tests
         * reference identity, not content.
         */
        @SerializedName("is_live_streaming")
        private String isLiveStreaming;

        /**
         * total_viewers, max_concurrent_viewers and current_viewer_count are separate keys, and
         * nothing here keeps them consistent; a current count above the maximum is stored exactly
         * as sent.
         */
        @SerializedName("total_viewers")
        private String totalViewers;

        @SerializedName("max_concurrent_viewers")
        private String maxConcurrentViewers;

        /**
         * Parsing this with Integer.parseInt or Long.parseLong throws NumberFormatException for
         * empty or non-numeric text, and also for null.
         */
        @SerializedName("stream_duration_seconds")
        private String streamDurationSeconds;

        @SerializedName("stream_quality")
        private String streamQuality;

        @SerializedName("device_type")
        private String deviceType;

        @SerializedName("ip_address")
        private String ipAddress;

        /**
         * created_at and updated_at stay as raw text; no date parsing happens in this class.
         */
        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("updated_at")
        private String updatedAt;

        /**
         * Role is plain text as sent, with no fixed set of values checked here.
         */
        @SerializedName("role")
        private String role;

        @SerializedName("current_viewer_count")
        private String currentViewerCount;

        // Getters and Setters
        public String getLiveStreamingId() {
            return liveStreamingId;
        }

        public void setLiveStreamingId(String liveStreamingId) {
            this.liveStreamingId = liveStreamingId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getLiveStreamingName() {
            return liveStreamingName;
        }

        public void setLiveStreamingName(String liveStreamingName) {
            this.liveStreamingName = liveStreamingName;
        }

        public String getLiveStreamingIcon() {
            return liveStreamingIcon;
        }

        public void setLiveStreamingIcon(String liveStreamingIcon) {
            this.liveStreamingIcon = liveStreamingIcon;
        }

        public String getAgoraAppId() {
            return agoraAppId;
        }

        public void setAgoraAppId(String agoraAppId) {
            this.agoraAppId = agoraAppId;
        }

        public String getAgoraChannelName() {
            return agoraChannelName;
        }

        public void setAgoraChannelName(String agoraChannelName) {
            this.agoraChannelName = agoraChannelName;
        }

        public String getAgoraHostToken() {
            return agoraHostToken;
        }

        public void setAgoraHostToken(String agoraHostToken) {
            this.agoraHostToken = agoraHostToken;
        }

        public String getAgoraAudienceToken() {
            return agoraAudienceToken;
        }

        public void setAgoraAudienceToken(String agoraAudienceToken) {
            this.agoraAudienceToken = agoraAudienceToken;
        }

        public String getAgoraHostUid() {
            return agoraHostUid;
        }

        public void setAgoraHostUid(String agoraHostUid) {
            this.agoraHostUid = agoraHostUid;
        }

        public String getAgoraAudienceUid() {
            return agoraAudienceUid;
        }

        public void setAgoraAudienceUid(String agoraAudienceUid) {
            this.agoraAudienceUid = agoraAudienceUid;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public String getHostProfileImg() {
            return hostProfileImg;
        }

        public void setHostProfileImg(String hostProfileImg) {
            this.hostProfileImg = hostProfileImg;
        }

        public String getHostProfileImgFullUrl() {
            return hostProfileImgFullUrl;
        }

        public void setHostProfileImgFullUrl(String hostProfileImgFullUrl) {
            this.hostProfileImgFullUrl = hostProfileImgFullUrl;
        }

        public String getStartLiveStreaming() {
            return startLiveStreaming;
        }

        public void setStartLiveStreaming(String startLiveStreaming) {
            this.startLiveStreaming = startLiveStreaming;
        }

        public String getIsLiveStreaming() {
            return isLiveStreaming;
        }

        public void setIsLiveStreaming(String isLiveStreaming) {
            this.isLiveStreaming = isLiveStreaming;
        }

        public String getTotalViewers() {
            return totalViewers;
        }

        public void setTotalViewers(String totalViewers) {
            this.totalViewers = totalViewers;
        }

        public String getMaxConcurrentViewers() {
            return maxConcurrentViewers;
        }

        public void setMaxConcurrentViewers(String maxConcurrentViewers) {
            this.maxConcurrentViewers = maxConcurrentViewers;
        }

        public String getStreamDurationSeconds() {
            return streamDurationSeconds;
        }

        public void setStreamDurationSeconds(String streamDurationSeconds) {
            this.streamDurationSeconds = streamDurationSeconds;
        }

        public String getStreamQuality() {
            return streamQuality;
        }

        public void setStreamQuality(String streamQuality) {
            this.streamQuality = streamQuality;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getCurrentViewerCount() {
            return currentViewerCount;
        }

        /**
         * Like every setter here it stores the reference as given, with no parsing or validation.
         */
        public void setCurrentViewerCount(String currentViewerCount) {
            this.currentViewerCount = currentViewerCount;
        }
    }
}
