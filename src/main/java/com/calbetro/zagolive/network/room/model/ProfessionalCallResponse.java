/*
 * Describes one JSON reply shape for paid calls: a success flag and message, the ids, Agora
 * channel and tokens for a single request, billing totals, and a "requests" list of
 * CallRequestItem entries that repeat the per-request fields. Gson fills whichever keys the reply
 * contains and leaves every other object field null and every boolean false. Nothing here checks
 * which group is present, so any getter except isSuccess may return null. All members are
 * read-only getters.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProfessionalCallResponse {

    /**
     * Primitive boolean, so a reply without "success" reads the same as an explicit false.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("request_id")
    private String requestId;

    @SerializedName("status")
    private String status;

    @SerializedName("agora_channel_name")
    private String agoraChannelName;

    /**
     * Channel name and tokens are opaque strings passed through unchanged.
     */
    @SerializedName("agora_token")
    private String agoraToken;

    /**
     * Caller and receiver tokens sit beside the single agora_token; this class does not choose
     * between them.
     */
    @SerializedName("caller_token")
    private String callerToken;

    @SerializedName("receiver_token")
    private String receiverToken;

    /**
     * Uids and user ids are kept as strings; Gson also accepts a numeric JSON value here and
     * stores its text.
     */
    @SerializedName("caller_uid")
    private String callerUid;

    @SerializedName("receiver_uid")
    private String receiverUid;

    @SerializedName("caller_id")
    private String callerId;

    @SerializedName("receiver_id")
    private String receiverId;

    @SerializedName("caller_details")
    private CallUserDetails callerDetails;

    @SerializedName("receiver_details")
    private CallUserDetails receiverDetails;

    /**
     * Billing fields use Integer and Double, so an absent key gives null, which keeps "not
     * reported" apart from a real 0.
     */
    @SerializedName("total_min")
    private Integer totalMin;

    @SerializedName("total_spend")
    private Double totalSpend;

    @SerializedName("host_benefit")
    private Double hostBenefit;

    /**
     * call_status is a separate key from status, and both are kept exactly as sent.
     */
    @SerializedName("call_status")
    private String callStatus;

    @SerializedName("remaining_credits")
    private Double remainingCredits;

    /**
     * Null, not an empty list, when the key is absent.
     */
    @SerializedName("requests")
    private List<CallRequestItem> requests;

    @SerializedName("agora_app_id")
    private String agoraAppId;

    // Getters
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getRequestId() { return requestId; }
    public String getStatus() { return status; }
    public String getAgoraChannelName() { return agoraChannelName; }
    public String getAgoraToken() { return agoraToken; }
    public String getCallerToken() { return callerToken; }
    public String getReceiverToken() { return receiverToken; }
    public String getCallerUid() { return callerUid; }
    public String getReceiverUid() { return receiverUid; }
    public String getCallerId() { return callerId; }
    public String getReceiverId() { return receiverId; }
    public CallUserDetails getCallerDetails() { return callerDetails; }
    public CallUserDetails getReceiverDetails() { return receiverDetails; }
    public Integer getTotalMin() { return totalMin; }
    public Double getTotalSpend() { return totalSpend; }
    public Double getHostBenefit() { return hostBenefit; }
    public String getCallStatus() { return callStatus; }
    public Double getRemainingCredits() { return remainingCredits; }
    public List<CallRequestItem> getRequests() { return requests; }
    public String getAgoraAppId() { return agoraAppId; }

    // Inner class for a call request item in the "requests" list
    public static class CallRequestItem {
        @SerializedName("id")
        private String id;

        @SerializedName("status")
        private String status;

        @SerializedName("agora_channel_name")
        private String agoraChannelName;

        @SerializedName("agora_token")
        private String agoraToken;

        @SerializedName("caller_token")
        private String callerToken;

        @SerializedName("receiver_token")
        private String receiverToken;

        @SerializedName("caller_details")
        private CallUserDetails callerDetails;

        @SerializedName("receiver_details")
        private CallUserDetails receiverDetails;

        @SerializedName("created_at")
        private String createdAt;

        public String getId() { return id; }
        public String getStatus() { return status; }
        public String getAgoraChannelName() { return agoraChannelName; }
        public String getAgoraToken() { return agoraToken; }
        public String getCallerToken() { return callerToken; }
        public String getReceiverToken() { return receiverToken; }
        public CallUserDetails getCallerDetails() { return callerDetails; }
        public String getCreatedAt() { return createdAt; }
        public CallUserDetails getReceiverDetails() { return receiverDetails; }


    }
}
