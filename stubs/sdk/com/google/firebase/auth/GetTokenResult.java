/*
 * Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Auth): Firebase Auth is not
 * served and needs Google's services. Holds a user's ID token (see FirebaseUser).
 */
package com.google.firebase.auth;

public final class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
