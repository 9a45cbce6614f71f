package com.calbetro.zagolive.utils;

import com.calbetro.zagolive.security.NativeKeys;

/**
 * Re-points the /uploads/ part of a URL at the configured base URL. URLs without an
 * /uploads/ path are returned unchanged.
 */
public final class Urls {

    private Urls() {
    }

    /**
     * Null or empty input comes back as is.
     */
    public static String mine(String url) {
        if (url == null || url.isEmpty()) return url;
        int i = url.indexOf("/uploads/");
        if (i < 0) return url;
        String base = NativeKeys.baseUrl();
        // The kept tail starts with "/uploads/", so a trailing slash on the base would double it.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + url.substring(i);
    }
}
