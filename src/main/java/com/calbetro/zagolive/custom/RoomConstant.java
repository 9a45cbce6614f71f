/*
 * Holds room-module string keys, status words and link lookup keys, plus a fallback link address
 * for each link key. All fields are public static and non-final; SUPPORT_LINK starts with the same
 * value as customer_support_fallback, and reassigning one does not change the other.
 */
package com.calbetro.zagolive.custom;

/** Shared room-module constants. */
public class RoomConstant {
    /**
     * Most values repeat those in Constant; session_id appears only here, while EPS does not. The
     * last four link keys use spaced title-case text rather than snake_case, so any lookup must
     * match that exact text, spaces included.
     */
    public static String Users="Users",fcm_token="fcm_token",session_id="session_id",
            accepted="accepted",rejected="rejected",cancelled="cancelled",completed = "completed",
            pending = "pending",bkash_nagad= "bkash_nagad",paypal ="paypal",visa = "visa",
            bKash ="bKash",nagad = "Nagad",male ="male", female = "female",
            unfollow = "unfollow",follow = "follow",purchase = "purchase", friend_request = "friend_request",
            E_Wallet = "E_Wallet", Visa_Master = "Visa_Master",Diamond_Seller = "Diamond_Seller",
            Google_Pay = "Google_Pay",
            // Link keys
            letest_app_link_key = "letest_app_link",
            privacy_policy_key = "privacy_policy",
            terms_condition_key = "terms_condition", about_us_key = "about_us",
            customer_support_key = "customer_support",
            virtual_currency_policy_key = "Virtual Currency Policy",
            host_agreement_key = "Host Agreement",
            agency_agreement_key = "Agency Agreement",
            community_guidelines_key = "Community Guidelines";

    // Fallback URLs
    public static String letest_app_link_fallback = "https://site.example/#download",
            privacy_policy_fallback = "https://site.example/privacy-policy/",
            terms_condition_fallback = "https://site.example/terms-and-conditions/",
            about_us_fallback = "https://site.example/about-us/",
            customer_support_fallback = "https://wa.me/10000000000";

    // The in-room support link, initialised to the fallback.
    public static String SUPPORT_LINK = customer_support_fallback;

    /**
     * Fallbacks for the four spaced link keys, pairing by name with virtual_currency_policy_key
     * through community_guidelines_key.
     */
    public static String virtual_currency_policy_fallback = "https://site.example/virtual-currency-policy/",
            host_agreement_fallback = "https://site.example/host-agreement/",
            agency_agreement_fallback = "https://site.example/agency-agreement/",
            community_guidelines_fallback = "https://site.example/community-guidelines/";
}
