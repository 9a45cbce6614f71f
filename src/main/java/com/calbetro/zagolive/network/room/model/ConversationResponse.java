/*
 * Gson model of a conversation list reply: a success flag, a message and one Conversation summary
 * per other user. Each summary holds the latest content, sender and receiver ids, read state and
 * unread count. Fields are public and read directly, with no getters.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConversationResponse {
    @SerializedName("success")
    public boolean success;
    
    @SerializedName("message")
    public String message;
    
    @SerializedName("data")
    public List<Conversation> data;
    
    public static class Conversation {
        @SerializedName("id")
        public String id;
        
        @SerializedName("other_user_id")
        public String otherUserId;
        
        @SerializedName("other_user_name")
        public String otherUserName;
        
        @SerializedName("other_user_img")
        public String otherUserImg;
        
        @SerializedName("content")
        public String content;
        
        @SerializedName("message_type")
        public String messageType;
        
        @SerializedName("sender_id")
        public String senderId;
        
        @SerializedName("receiver_id")
        public String receiverId;
        
        /**
         * Read state stored as an int, and 0 when the key is missing.
         */
        @SerializedName("is_read")
        public int isRead;
        
        @SerializedName("unread_count")
        public int unreadCount;
        
        @SerializedName("created_at")
        public String createdAt;
        
        @SerializedName("last_active_at")
        public String lastActiveAt;

        public boolean isTyping;
    }
}
