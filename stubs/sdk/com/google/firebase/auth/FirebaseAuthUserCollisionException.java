/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (Firebase Auth):
 * Firebase Auth is not served and needs Google's services. A sign-in or link failed because the
 * email or the provider account already belongs to another user.
 */
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {

    private final String email;
    private final AuthCredential updatedCredential;

    FirebaseAuthUserCollisionException(String message, String email, AuthCredential updatedCredential) {
        super(message);
        this.email = email;
        this.updatedCredential = updatedCredential;
    }

    public String getEmail() {
        return email;
    }

    /** The credential that failed, to link once the user has signed in to the other account. */
    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
