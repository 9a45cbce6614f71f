/*
 * Runs Google sign-in into Firebase. signIn opens the account picker through a launcher registered
 * in the constructor; signInAs first tries a silent sign-in for a given email and falls back to
 * the picker. Both paths end in firebaseSignIn with the account's ID token. The single pending
 * field holds the current attempt's callback, and finish or the success branch takes it and clears
 * it, so each attempt is answered at most once. previous keeps the callback that a new start
 * displaced, and it is restored when Google reports a sign-in already in progress.
 */
package com.calbetro.zagolive.network;

import android.content.Intent;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.calbetro.zagolive.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * Shows Google's "choose an account" picker, then signs into Firebase with the
 * resulting ID token.
 */
public class GoogleSignInHelper {

    private static final String TAG = "GoogleSignIn";

    public interface Callback {
        void onSuccess();
        void onError(String message);
        /** ইউজার picker বাতিল করেছে — UI-তে error দেখাতে হবে না। */
        void onCancelled();
    }

    private final ComponentActivity activity;
    private final GoogleSignInClient client;
    /**
     * Registered once; every picker result, from either signIn or signInAs, arrives in
     * handleResult.
     */
    private final ActivityResultLauncher<Intent> launcher;
    /**
     * Callback of the attempt now running; null when there is none or after it has been answered.
     */
    private Callback pending;
    /** Callback that pending replaced at the latest sign-in start. */
    private Callback previous;

    public GoogleSignInHelper(ComponentActivity activity) {
        this.activity = activity;
        // Requesting an ID token with the web client id is what makes the account carry the token
        // Firebase needs. Without it, handleResult finds no token and reports sign_in_failed.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        this.client = GoogleSignIn.getClient(activity, options);

        // Android requires this registration before the activity reaches STARTED, so the helper
        // must be built during activity setup.
        this.launcher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleResult);
    }

    /**
     * Signs out of any cached Google account first, so the picker is shown
     * fresh instead of silently reusing the last account.
     */
    public void prepare() {
        try {
            // The try only catches a synchronous throw; the Task that signOut returns is not
            // observed.
            client.signOut();
        } catch (Exception ignored) {}
    }

    public void signIn(Callback callback) {
        // A second start before the first finishes replaces pending. The earlier caller gets its
        // callback back only through the SIGN_IN_CURRENTLY_IN_PROGRESS branch.
        previous = pending;
        pending = callback;

        // Google Play Services must be available for the picker.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Any status other than SUCCESS ends the attempt with the google_play_services_missing
        // error, and the picker is never launched.
        if (status != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Play Services unavailable, status=" + status);
            finish(false, activity.getString(R.string.google_play_services_missing));
            return;
        }

        try {
            launcher.launch(client.getSignInIntent());
        } catch (Exception e) {
            Log.e(TAG, "Could not open the Google picker", e);
            finish(false, activity.getString(R.string.sign_in_failed));
        }
    }

    /**
     * নির্দিষ্ট email এর Google account দিয়ে আগে silently সাইন-ইন করার চেষ্টা
     * করে। Silent sign-in ব্যর্থ হলে কোনো error দেখায় না; account chooser
     * ডায়ালগটা খুলে দেয় ({@link #signIn(Callback)}-এর মতো)।
     */
    public void signInAs(String email, Callback callback) {
        previous = pending;
        pending = callback;

        // A separate client is built for each call, so setAccountName does not change the shared
        // client that signIn uses. A null or empty email leaves the account unset.
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail();
        if (email != null && !email.isEmpty()) {
            options.setAccountName(email);
        }
        GoogleSignInClient scoped = GoogleSignIn.getClient(activity, options.build());

        scoped.silentSignIn().addOnCompleteListener(activity, task -> {
            // Silent sign-in counts only with a non-null ID token. A failure, a null result or a
            // missing token falls back to the picker of the scoped client, whose result also
            // reaches handleResult.
            if (task.isSuccessful() && task.getResult() != null && task.getResult().getIdToken() != null) {
                firebaseSignIn(task.getResult().getIdToken());
                return;
            }
            try {
                launcher.launch(scoped.getSignInIntent());
            } catch (Exception e) {
                Log.e(TAG, "Could not open the Google picker for linking", e);
                finish(false, activity.getString(R.string.sign_in_failed));
            }
        });
    }

    private void handleResult(ActivityResult result) {
        Intent data = result.getData();
        // A result with no Intent, as when the picker is backed out of, is reported as cancelled
        // rather than as an error.
        if (data == null) {
            finish(true, null);
            return;
        }
        try {
            // getResult(ApiException.class) rethrows the task's ApiException, so its status code
            // reaches handleApiException.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            String idToken = account == null ? null : account.getIdToken();
            if (idToken == null || idToken.isEmpty()) {
                Log.e(TAG, "No ID token in the account — check default_web_client_id");
                finish(false, activity.getString(R.string.sign_in_failed));
                return;
            }
            firebaseSignIn(idToken);
        } catch (ApiException e) {
            handleApiException(e);
        }
    }

    private void handleApiException(ApiException e) {
        int code = e.getStatusCode();
        Log.w(TAG, "Sign-in failed: " + code + " ("
                + GoogleSignInStatusCodes.getStatusCodeString(code) + ")");
        // Both cancel codes become onCancelled, and NETWORK_ERROR becomes no_internet.
        // SIGN_IN_CURRENTLY_IN_PROGRESS delivers nothing to the current caller. DEVELOPER_ERROR
        // and every other code end with sign_in_failed.
        switch (code) {
            case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
            case GoogleSignInStatusCodes.CANCELED:
                finish(true, null);
                break;
            case CommonStatusCodes.NETWORK_ERROR:
                finish(false, activity.getString(R.string.no_internet));
                break;
            // pending goes back to the open flow's callback, so the caller hears nothing for this
            // request.
            case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                // A picker is already open — that flow will deliver the result itself.
                pending = previous;
                break;
            case CommonStatusCodes.DEVELOPER_ERROR:
                // 10 — usually this build's SHA-1 isn't registered in Firebase
                // Console, or google-services.json is out of date.
                Log.e(TAG, "DEVELOPER_ERROR — এই build এর SHA-1 Firebase Console এ যোগ করা নেই, বা google-services.json পুরনো");
                finish(false, activity.getString(R.string.sign_in_failed));
                break;
            default:
                finish(false, activity.getString(R.string.sign_in_failed));
                break;
        }
    }

    private void firebaseSignIn(String idToken) {
        // Only the ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful()) {
                        Callback cb = pending;
                        pending = null;
                        if (cb != null) cb.onSuccess();
                    } else {
                        Log.e(TAG, "Firebase sign-in failed", task.getException());
                        finish(false, activity.getString(R.string.sign_in_failed));
                    }
                });
    }

    /**
     * Clears pending before calling out, so a repeated finish or a late result for the same
     * attempt does nothing. A null message falls back to sign_in_failed.
     */
    private void finish(boolean cancelled, String message) {
        Callback cb = pending;
        pending = null;
        if (cb == null) return;
        if (cancelled) cb.onCancelled();
        else cb.onError(message != null ? message : activity.getString(R.string.sign_in_failed));
    }
}
