/*
 * Gson models for the official message center: a summary lists one Channel per channel name with
 * its unread count and last Message, and a list reply returns Messages.
 */
package com.calbetro.zagolive.network.model;

import java.util.List;

/** Official notification center. JSON keys equal the Java field names. */
public final class OfficialModels {
    private OfficialModels() {}

    /**
     * Channel names as String constants; match them against a channel field with equals, never ==.
     */
    public static final String SYSTEM = "SYSTEM";
    public static final String INCOME = "INCOME";
    public static final String ANNOUNCEMENT = "ANNOUNCEMENT";

    public static class Message {
        public String id;
        public String channel;
        public String title;
        public String body;
        public String imageUrl;
        public String createdAt;
    }

    public static class Channel {
        public String channel;
        public int unread;
        public Message last;
    }

    public static class SummaryResponse {
        public boolean success;
        public List<Channel> channels;
    }

    public static class ListResponse {
        public boolean success;
        public List<Message> messages;
    }
}
