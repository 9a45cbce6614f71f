/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Play services auth):
 * Google's services can't be had here. The account the picker (see GoogleSignIn) gave back.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    final String id;
    final String email;
    final String displayName;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName, String idToken) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    /** Null when the options did not ask for an ID token. */
    public String getIdToken() {
        return idToken;
    }
}
