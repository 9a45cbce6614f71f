package com.calbetro.zagolive.utils;

/**
 * Website link keys (terms, privacy, about, customer support, latest app), fetched
 * and cached by {@link com.calbetro.zagolive.network.AppLinkManager}. The fallback
 * URLs are used until that fetch lands (or if it fails).
 */
public final class Constants {

    // Link keys
    public static final String KEY_TERMS_CONDITION = "terms_condition";
    public static final String KEY_PRIVACY_POLICY = "privacy_policy";
    public static final String KEY_ABOUT_US = "about_us";
    public static final String KEY_CUSTOMER_SUPPORT = "customer_support";
    /**
     * Used verbatim as spelled. Changing the value changes which link is looked up.
     */
    public static final String KEY_LATEST_APP = "letest_app_link";

    public static final String FALLBACK_TERMS_CONDITION = "https://site.example/terms-and-conditions/";
    public static final String FALLBACK_PRIVACY_POLICY = "https://site.example/privacy-policy/";
    public static final String FALLBACK_ABOUT_US = "https://site.example/about-us/";
    public static final String FALLBACK_CUSTOMER_SUPPORT = "https://wa.me/10000000000";
    public static final String FALLBACK_LATEST_APP = "https://site.example/#download";

    private Constants() {}

    /** Fallback used until the live links fetch resolves (or if it fails). */
    public static String fallbackFor(String key) {
        // Switching on a null String throws NullPointerException, so key must be non-null.
        switch (key) {
            case KEY_TERMS_CONDITION: return FALLBACK_TERMS_CONDITION;
            case KEY_PRIVACY_POLICY: return FALLBACK_PRIVACY_POLICY;
            case KEY_ABOUT_US: return FALLBACK_ABOUT_US;
            case KEY_CUSTOMER_SUPPORT: return FALLBACK_CUSTOMER_SUPPORT;
            case KEY_LATEST_APP: return FALLBACK_LATEST_APP;
            // Unknown keys get "", so callers must handle an empty URL.
            default: return "";
        }
    }

    /** Base URL for share links. */
    public static final String SHARE_BASE_URL = "https://share.site.example/";

    /** Backend REST API path prefix. */
    public static final String API_PREFIX = "api/v1/";

}
