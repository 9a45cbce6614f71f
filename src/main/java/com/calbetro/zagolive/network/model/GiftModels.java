/*
 * Plain Gson holders for the gift feature. A Catalog nests Categories, each listing its Gifts; a
 * SendRequest is filled by callers, and a SendResponse reports the outcome. Fields are public and
 * unannotated, so their names serve as the JSON keys.
 */
package com.calbetro.zagolive.network.model;

import java.util.List;

/**
 * Gift system request and response models.
 */
public final class GiftModels {
    private GiftModels() {}

    public static class Gift {
        public int id;
        public String name;
        public String category;
        public String thumbnailUrl;
        public String assetUrl;
        public String assetType;
        public long price;
        public int categoryId;
        public int sortOrder;

        /** The thumbnail when present, otherwise the asset URL. */
        public String displayImage() {
            // An empty thumbnail counts as absent: thumbnailUrl "" with an assetUrl set returns
            // assetUrl, and both null returns null.
            return (thumbnailUrl != null && !thumbnailUrl.isEmpty()) ? thumbnailUrl : assetUrl;
        }
    }

    public static class Category {
        public int id;
        public String name;
        public String slug;
        public String iconUrl;
        public int sortOrder;
        public List<Gift> gifts;
    }

    public static class Catalog {
        public boolean success;
        public long version;
        public List<Category> categories;
    }

    public static class SendRequest {
        public String context;
        public String contextId;
        public List<String> receivers;
        public int giftId;
        public int quantity;
        public String clientRef;
    }

    public static class SendResponse {
        public boolean success;
        /**
         * balance and hostGain arrive as strings while totalDiamond is a long, so parse the
         * strings before arithmetic.
         */
        public String balance;
        public Gift gift;
        public int quantity;
        public String hostGain;
        public long totalDiamond;
        public List<String> receivers;
        public boolean duplicated;
    }
}
