/*
 * Stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase Auth): Firebase Auth is not
 * served and needs Google's services. The credential carries the Facebook access token, which
 * FirebaseAuth reads.
 */
package com.google.firebase.auth;

public final class FacebookAuthProvider {

    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {}

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
