/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth): Firebase Auth is not served
 * and needs Google's services. The result of a sign-in or a link.
 */
package com.google.firebase.auth;

public final class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
