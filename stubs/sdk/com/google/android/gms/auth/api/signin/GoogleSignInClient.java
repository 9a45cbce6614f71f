/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Play services auth):
 * Google's services can't be had here. The picker itself is the device's part: getSignInIntent()
 * only describes the request (see GoogleSignIn for how a run answers it).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The picker's request, with the options as extras. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail)
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, options.accountName);
    }

    /**
     * Succeeds with the account signed in last, when there is one and it is the account the
     * options name (if they name one); fails with SIGN_IN_REQUIRED otherwise.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.signedIn;
        if (last == null || (options.accountName != null && !options.accountName.equalsIgnoreCase(last.email))) {
            return Tasks.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return Tasks.forResult(new GoogleSignInAccount(last.id, last.email, last.displayName,
                GoogleSignIn.idToken(options.serverClientId, options.requestEmail, last.id, last.email,
                        last.displayName)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
