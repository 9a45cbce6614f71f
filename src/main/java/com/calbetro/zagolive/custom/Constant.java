/*
 * Holds app-wide public static values: link addresses, string keys and status words, and switches
 * and ids for the voice room session and picture-in-picture features. None of the fields are
 * final, so any code can reassign them at runtime and later readers see the new value.
 */
package com.calbetro.zagolive.custom;

public class Constant {
    public static String PRIVACY_POLICY="https://site.example/privacy-policy/",
            TERMS_OF_CONDITION = "https://site.example/terms-and-conditions/" ,
            SUPPORT_LINK = "https://wa.me/10000000000";

    /**
     * Each string's value is spelled exactly like its field name except nagad, which holds the
     * capitalised "Nagad", so code comparing stored values must match that case.
     */
    public static String Users="Users",fcm_token="fcm_token",
            accepted="accepted",rejected="rejected",cancelled="cancelled",completed = "completed",
            pending = "pending",bkash_nagad = "bkash_nagad",paypal ="paypal",visa = "visa",
            bKash ="bKash",nagad = "Nagad",male ="male", female = "female",
            unfollow = "unfollow",follow = "follow",purchase = "purchase", friend_request = "friend_request",
            // Payment method identifiers
            EPS = "EPS", E_Wallet = "E_Wallet", Visa_Master = "Visa_Master",
            Diamond_Seller = "Diamond_Seller", Google_Pay = "Google_Pay",
            customer_support = "customer_support";

    // Voice room background session switches
    public static boolean ENABLE_BACKGROUND_VOICE_ROOM = true;
    public static boolean ENABLE_EXTERNAL_FLOATING_BUBBLE = true;
    public static String VOICE_ROOM_CHANNEL_ID = "voice_room_session";
    /**
     * Android replaces a posted notification that reuses an id, so 4201 differs from
     * MEDIA_SESSION_NOTIFICATION_ID (4202).
     */
    public static int VOICE_ROOM_NOTIFICATION_ID = 4201;

    /**
     * Switches for the picture-in-picture (PiP) entry points.
     */
    public static boolean ENABLE_CALL_PIP = true;
    public static boolean ENABLE_LIVE_PIP = true;
    public static boolean ENABLE_AUTO_PIP_ON_HOME = true;
    public static boolean ENABLE_VOICE_ROOM_PIP_FALLBACK = true;

    /** Notification channel id for the media session. */
    public static String MEDIA_SESSION_CHANNEL_ID = "media_session";
    public static int MEDIA_SESSION_NOTIFICATION_ID = 4202;

    // Base URL for shared links.
    public static String SHARE_BASE_URL = "https://share.site.example/";
}
