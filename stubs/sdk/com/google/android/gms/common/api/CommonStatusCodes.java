/*
 * Stand-in for com.google.android.gms.common.api.CommonStatusCodes (Play services base): Google's
 * services can't be had here. The numbers are the documented status codes.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;
    public static final int DEVELOPER_ERROR = 10;
    public static final int CANCELED = 16;

    protected CommonStatusCodes() {}

    public static String getStatusCodeString(int code) {
        switch (code) {
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case NETWORK_ERROR: return "NETWORK_ERROR";
            case DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case CANCELED: return "CANCELED";
            default: return "unknown status code: " + code;
        }
    }
}
