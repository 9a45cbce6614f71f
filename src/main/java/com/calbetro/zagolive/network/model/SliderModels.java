package com.calbetro.zagolive.network.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * Home slider rows (banners, agencies, top users), all from one request. Gson keys equal the Java
 * field names.
 */
public final class SliderModels {
    private SliderModels() {}

    public static class Response {
        public boolean success;
        public Group<Banner> banners;
        public Group<Agency> agencies;
        public Group<TopUser> topUsers;
    }

    /** One slider row: shown only when enabled and not empty. */
    public static class Group<T> {
        public boolean enabled;
        /** Seconds per slide. */
        public int intervalSec;
        public List<T> items;
    }

    public static class Banner {
        public String imageUrl;
        /** Opened on tap; may be a WhatsApp link. */
        public String link;
    }

    public static class Agency {
        public String name;
        public String code;
        public int hosts;
        public int rank;
        public String avatarUrl;
        /** Decimal strings. */
        public String earned;
        public String diamonds;

        /** True for a positive earned amount; null, "0" or unparsable means none. */
        public boolean hasEarnings() {
            if (earned == null) return false;
            try { return new BigDecimal(earned.trim()).signum() > 0; } catch (NumberFormatException e) { return false; }
        }

        /** The earned amount when there is one, else the diamonds. */
        public String shownAmount() { return hasEarnings() ? earned : diamonds; }
    }

    public static class TopUser {
        public String name;
        public String displayId;
        public String diamonds;     // decimal string
        public int rank;
        public String avatarUrl;
        public String levelIconUrl;
    }
}
