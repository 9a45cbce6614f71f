/*
 * Gson shapes for the notification list, count and acknowledgement replies; ListResponse pages
 * Item rows with page and total.
 */
package com.calbetro.zagolive.network.model;

import java.util.List;

/**
 * Notification list, count and simple response models. JSON keys equal
 * the Java field names.
 */
public final class NotificationModels {
    private NotificationModels() {}

    public static class Item {
        public String id;
        public String type;
        public String title;
        public String body;
        /**
         * The key is isRead exactly; an absent key leaves false, so it reads as unread.
         */
        public boolean isRead;
        public String createdAt;
    }

    public static class ListResponse {
        public boolean success;
        public int page;
        public int total;
        public List<Item> notifications;
    }

    public static class CountResponse {
        public boolean success;
        public int count;
    }

    public static class SimpleResponse {
        public boolean success;
    }
}
