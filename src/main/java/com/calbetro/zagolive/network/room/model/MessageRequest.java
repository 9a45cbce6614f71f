/*
 * Body for chat message calls; each constructor fills its own fields and leaves the rest null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class MessageRequest {

    @SerializedName("target_user_id")
    public String targetUserId;
    @SerializedName("receiver_id")
    public String receiverId;

    @SerializedName("message_type")
    public String messageType;

    @SerializedName("content")
    public String content;

    /**
     * With Gson's default settings null fields are omitted, so a body from this constructor
     * carries no target_user_id.
     */
    public MessageRequest(String receiverId, String messageType, String content) {
        this.receiverId = receiverId;
        this.messageType = messageType;
        this.content = content;
    }

    /**
     * Sets only target_user_id; receiver_id, message_type and content stay null.
     */
    public MessageRequest(String targetUserId) {
        this.targetUserId = targetUserId;
    }


}
