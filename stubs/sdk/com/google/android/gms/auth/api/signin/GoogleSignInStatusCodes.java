/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes (Play services
 * auth): Google's services can't be had here. The numbers are the documented status codes.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {

    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    private GoogleSignInStatusCodes() {}

    public static String getStatusCodeString(int code) {
        switch (code) {
            case SIGN_IN_CANCELLED: return "SIGN_IN_CANCELLED";
            case SIGN_IN_CURRENTLY_IN_PROGRESS: return "SIGN_IN_CURRENTLY_IN_PROGRESS";
            default: return CommonStatusCodes.getStatusCodeString(code);
        }
    }
}
