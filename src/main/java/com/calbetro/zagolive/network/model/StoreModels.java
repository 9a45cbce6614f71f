package com.calbetro.zagolive.network.model;

import java.util.List;

/**
 * Store wire models (catalog, owned items, buy/equip). Gson keys equal the Java field names.
 */
public final class StoreModels {
    private StoreModels() {}

    public static class StoreItem {
        /** Catalog id in items(); the owned-item id in myItems(). */
        public int id;
        public String name;
        public String priceDiamond;     // decimal string
        /** Null or 0 for an item that never expires. */
        public Integer validityDays;
        public boolean owned;
        public boolean isEquipped;
        public String expiresAt;        // ISO instant
        /** "SVGA", "VIDEO" or "STATIC"; null lets the preview guess from the URL. */
        public String assetType;
        public String thumbnailUrl;
        public String assetUrl;
        /** Validity/price choices; null or empty means the single price above. */
        public List<PriceOption> prices;

        /** The thumbnail when present, otherwise the asset URL. */
        public String thumb() {
            return (thumbnailUrl != null && !thumbnailUrl.isEmpty()) ? thumbnailUrl : assetUrl;
        }

        /** The asset when present, otherwise the thumbnail. */
        public String preview() {
            return (assetUrl != null && !assetUrl.isEmpty()) ? assetUrl : thumbnailUrl;
        }
    }

    public static class PriceOption {
        /** Null for the item's single built-in price. */
        public Integer id;
        public String priceDiamond;
        public Integer validityDays;
    }

    public static class BuyRequest {
        /** Null buys at the item's own price. */
        public Integer priceOptionId;
        public BuyRequest(Integer priceOptionId) { this.priceOptionId = priceOptionId; }
    }

    public static class ItemsResponse {
        public boolean success;
        public List<StoreItem> items;
    }

    /** An owned item; the bag lists every category at once. */
    public static class MyItem extends StoreItem {
        public String category;
        public boolean expired;
    }

    public static class MyItemsResponse {
        public boolean success;
        public List<MyItem> items;
    }

    public static class ActionResponse { public boolean success; }
}
