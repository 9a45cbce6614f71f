/*
 * Holds a lazily created singleton that exposes the ApiService Retrofit interface. That interface
 * is built from the Retrofit instance returned by com.calbetro.zagolive.network.ApiClient. Static
 * URL constants and helpers turn stored relative paths into absolute URLs. Every constant derives
 * from resolveBase once, at class initialization, and stays fixed for the life of the process.
 */
package com.calbetro.zagolive.network.room;

import android.content.Context;

import com.calbetro.zagolive.security.NativeKeys;

public class ApiClient {

    private static ApiClient instance;
    private final ApiService apiService;

    /**
     * Evaluated once when the class loads. If the native lookup yields nothing, SITE_URL is "" and
     * the uploads constants are just "uploads/".
     */
    public static final String SITE_URL = resolveBase();
    public static final String BASE_URL = SITE_URL;
    public static final String PROFILE_IMG_URL = SITE_URL;
    public static final String SLIDER_IMG_URL = SITE_URL;
    public static final String GIFT_URL = SITE_URL + "uploads/";
    public static final String UPLOADS_URL = SITE_URL + "uploads/";
    public static final String STORE_IMG_URL = SITE_URL + "uploads/";

    // Base URL from native keys, always ending in "/" unless empty.
    private static String resolveBase() {
        String base = "";
        // Catching Throwable makes a failure in the native lookup, including an Error, fall back
        // to an empty base instead of failing class initialization.
        try {
            base = NativeKeys.baseUrl();
        } catch (Throwable ignored) { }
        if (base == null) base = "";
        if (!base.isEmpty() && !base.endsWith("/")) base = base + "/";
        return base;
    }

    // Resolve a profile path against the site URL
    public static String getResolvedProfileUrl(String path) {
        if (path == null || path.isEmpty()) return "";

        if (path.startsWith("http")) {
            return path;
        }
        // For example, with SITE_URL "B/", the path "avatars/a.png" becomes "B/avatars/a.png".
        return SITE_URL + path;
    }
    public static String getResolvedFrameUrl(String path) {
        if (path == null || path.isEmpty()) return "";

        if (path.startsWith("http")) {
            return path;
        }
        return SITE_URL + path;
    }

    /**
     * Resolves an image path. The stored path is either already an
     * absolute URL or a path relative to {@link #UPLOADS_URL}.
     */
    public static String img(String path) {
        if (path == null || path.isEmpty()) return "";
        // Unlike the profile and frame helpers, this one checks for the full scheme prefixes
        // before prepending UPLOADS_URL.
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return UPLOADS_URL + path;
    }

    /**
     * Only the application context is passed on, so the long-lived singleton does not hold an
     * Activity.
     */
    private ApiClient(Context context) {
        apiService = com.calbetro.zagolive.network.ApiClient.get(context.getApplicationContext())
                .create(ApiService.class);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The context argument
     * is used only on the first call and ignored afterwards.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }
}
