/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (Play services auth):
 * Google's services can't be had here. It only holds what was asked for; GoogleSignInClient puts
 * it on the picker's intent.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only three request settings: the builder copies them from existing options, lets callers
 * overwrite each one, and build fixes them in a new instance; DEFAULT_SIGN_IN leaves all three
 * unset.
 */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, null);

    final String serverClientId;
    final boolean requestEmail;
    final String accountName;

    private GoogleSignInOptions(String serverClientId, boolean requestEmail, String accountName) {
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
        this.accountName = accountName;
    }

    public static final class Builder {

        private String serverClientId;
        private boolean requestEmail;
        private String accountName;

        public Builder(GoogleSignInOptions from) {
            serverClientId = from.serverClientId;
            requestEmail = from.requestEmail;
            accountName = from.accountName;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, requestEmail, accountName);
        }
    }
}
