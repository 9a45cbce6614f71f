/*
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth): Firebase Auth is not
 * served and needs Google's services. The credential carries the Google ID token, which
 * FirebaseAuth reads.
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {}

    /** Only the ID token is used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
