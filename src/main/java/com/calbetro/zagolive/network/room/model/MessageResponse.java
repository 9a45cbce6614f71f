/*
 * Uses one shape for chat message replies. A reply carries a single message in data, a list in
 * history, or an error code, along with page and limit numbers. Whichever keys the server leaves
 * out stay null, or 0 for the ints.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response model for chat message APIs
 */
public class MessageResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("message")
    public String message;

    @SerializedName("error_code")
    public String errorCode;

    @SerializedName("data")
    public ChatMessage data;

    /**
     * Null when the body has no "history" key; page and limit then read 0.
     */
    @SerializedName("history")
    public List<ChatMessage> history;

    @SerializedName("page")
    public int page;

    @SerializedName("limit")
    public int limit;

    /**
     * Individual chat message object
     */
    public static class ChatMessage {

        @SerializedName("id")
        public String id;

        @SerializedName("sender_id")
        public String senderId;

        @SerializedName("receiver_id")
        public String receiverId;

        @SerializedName("message_type")
        public String messageType;

        @SerializedName("content")
        public String content;

        /**
         * Read as int, so a JSON true or false here makes Gson fail with a syntax error; the
         * server has to send a number.
         */
        @SerializedName("is_read")
        public int isRead;

        @SerializedName("is_edited")
        public int isEdited;

        @SerializedName("created_at")
        public String createdAt;

        @SerializedName("sender_name")
        public String senderName;

        @SerializedName("sender_img")
        public String senderImg;

        @SerializedName("receiver_name")
        public String receiverName;

        @SerializedName("receiver_img")
        public String receiverImg;

        /**
         * Carries no annotation, so Gson maps it under its Java name. Each instance starts false
         * because Gson runs the implicit no-arg constructor, and with it the field initializers.
         */
        public boolean isTimeVisible=false;

        public boolean isExpanded = false;
    }



}
