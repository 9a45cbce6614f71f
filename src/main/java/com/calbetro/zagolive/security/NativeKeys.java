package com.calbetro.zagolive.security;

import com.calbetro.zagolive.BuildConfig;

/**
 * Thin wrapper over the native {@code phmsecurity} library; every getter returns
 * an empty string when the library could not be loaded.
 */
public final class NativeKeys {
    /**
     * The library loads once, when the class is first used. A missing library is caught so the
     * getters return "" instead of crashing.
     */
    private static boolean loaded = false;

    static {
        try {
            System.loadLibrary("phmsecurity");
            loaded = true;
        } catch (UnsatisfiedLinkError ule) {
            loaded = false;
        }
    }

    private NativeKeys() {}

    public static String baseUrl() {
        if (!loaded) return "";
        // DEBUG builds get the dev URL, others the live one.
        return BuildConfig.DEBUG ? getBaseUrlDev() : getBaseUrlLive();
    }
    public static String deviceKey() { return loaded ? getDeviceKey() : ""; }
    public static String hmacKey()   { return loaded ? getHmacKey()   : ""; }

    public static boolean isReady() {
        // Only the two keys are checked, not baseUrl().
        return loaded && !deviceKey().isEmpty() && !hmacKey().isEmpty();
    }

    private static native String getBaseUrlDev();
    private static native String getBaseUrlLive();
    private static native String getDeviceKey();
    private static native String getHmacKey();
}
