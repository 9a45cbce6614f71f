/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth): Firebase Auth is not served
 * and needs Google's services. A provider's token as handed to FirebaseAuth, which reads it.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
