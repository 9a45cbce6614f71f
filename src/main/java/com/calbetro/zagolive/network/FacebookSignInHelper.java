package com.calbetro.zagolive.network;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;

import com.calbetro.zagolive.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Facebook থেকে লগইন → Facebook AccessToken পাওয়ার পর সেটাকে Firebase
 * credential এ বদলে Firebase login করে।
 *
 * একই ইমেইলে আগে থেকেই অন্য অ্যাকাউন্ট থাকলে {@link
 * com.google.firebase.auth.FirebaseAuthUserCollisionException} সেই ক্ষেত্রে
 * {@link Callback#onNeedsLinking(AuthCredential, String)} দিয়ে জানায়, যাতে
 * UI ইউজারকে confirm করে নেয়, তারপর {@link #completeLinking(AuthCredential,
 * Callback)} কল করে।
 */
public class FacebookSignInHelper {

    private static final String TAG = "FacebookSignIn";
    private static final List<String> PERMISSIONS =
            Arrays.asList("public_profile");

    /**
     * Exactly one method runs per flow. onNeedsLinking replaces onSuccess or onError when the
     * email is already in use by another account.
     */
    public interface Callback {
        void onSuccess();
        void onError(String message);
        /** ইউজার login বাতিল করেছে — UI-তে error দেখাতে হবে না। */
        void onCancelled();
        /** same email already exists as another account — call {@link #completeLinking(AuthCredential, Callback)} after confirming. */
        void onNeedsLinking(AuthCredential pendingCredential, String email);
    }

    private final ComponentActivity activity;
    private final CallbackManager callbackManager;
    /**
     * Callback of the flow in progress. Every exit copies it and clears it before calling, so each
     * callback fires at most once. A new signIn or completeLinking replaces any earlier one.
     */
    private Callback pending;

    public FacebookSignInHelper(ComponentActivity activity) {
        this.activity = activity;
        this.callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override public void onSuccess(LoginResult result) {
                // Nothing is reported to the caller yet; the result comes only once Firebase
                // completes.
                firebaseSignIn(result.getAccessToken());
            }

            @Override public void onCancel() {
                // Cancel maps to onCancelled, never to onError.
                finish(true, null);
            }

            @Override public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login failed", error);
                finish(false, activity.getString(R.string.sign_in_failed));
            }
        });
    }

    /** আগের Facebook session logout করে দেয়। */
    public void prepare() {
        try {
            // Failures are swallowed, so prepare() never stops a sign-in from starting.
            LoginManager.getInstance().logOut();
        } catch (Exception ignored) {}
    }

    /** Facebook এর login-dialog launch করে। */
    public void signIn(Callback callback) {
        // Set before launching, because the catch below reports through it.
        pending = callback;
        try {
            // NATIVE_WITH_FALLBACK — ডিভাইসে Facebook app থাকলে সেটা দিয়েই,
            // না থাকলে বা কাজ না করলে WebView-based login এ fallback করবে।
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            LoginManager.getInstance().logInWithReadPermissions(activity, callbackManager, PERMISSIONS);
        } catch (Exception e) {
            Log.e(TAG, "Could not start Facebook login", e);
            finish(false, activity.getString(R.string.sign_in_failed));
        }
    }

    /** প্রোফাইল-ছবির তথ্যের জন্য Graph API probe — শুধু লগ করে,
     * login flow এ কোনো effect নেই।
     */
    private void probeProfilePicture(AccessToken token) {
        // Fire-and-forget. It runs alongside the Firebase sign-in, is never awaited, and its
        // result or failure is only logged.
        GraphRequest request = GraphRequest.newMeRequest(token, (object, response) -> {
            if (object == null) {
                Log.w(TAG, "PICTURE PROBE: কোনো উত্তর নেই — " + response);
                return;
            }
            try {
                JSONObject picture = object.optJSONObject("picture");
                JSONObject data = picture != null ? picture.optJSONObject("data") : null;
                Log.i(TAG, "PICTURE PROBE ▶ is_silhouette=" + (data != null ? data.opt("is_silhouette") : "?")
                        + "  url=" + (data != null ? data.opt("url") : "?"));
                Log.i(TAG, "PICTURE PROBE ▶ পুরো উত্তর: " + object);
            } catch (Exception e) {
                Log.w(TAG, "PICTURE PROBE: উত্তর \u09aa\u09a1\u09bc\u09be গেল না", e);
            }
        });
        Bundle params = new Bundle();
        params.putString("fields", "id,name,email,picture.width(400).height(400)");
        request.setParameters(params);
        request.executeAsync();
    }

    private void firebaseSignIn(AccessToken token) {
        // Started before the Firebase call and not waited on, so it cannot delay or fail the
        // login.
        probeProfilePicture(token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful()) {
                        Callback cb = pending;
                        pending = null;
                        if (cb != null) cb.onSuccess();
                        return;
                    }
                    Exception e = task.getException();
                    Log.e(TAG, "Firebase sign-in failed", e);
                    // The same email already belongs to another Firebase account. The updated
                    // credential lets the caller link Facebook to it later.
                    if (e instanceof FirebaseAuthUserCollisionException) {
                        FirebaseAuthUserCollisionException collision = (FirebaseAuthUserCollisionException) e;
                        AuthCredential pendingCredential = collision.getUpdatedCredential();
                        String email = collision.getEmail();
                        Callback cb = pending;
                        pending = null;
                        // pending is cleared before the null check, so no later finish() can fire
                        // for this flow.
                        if (cb == null) return;
                        if (pendingCredential != null) {
                            cb.onNeedsLinking(pendingCredential, email);
                        } else {
                            // Without a credential, linking is impossible, so this is reported as
                            // an error.
                            cb.onError(activity.getString(R.string.facebook_email_exists));
                        }
                    } else {
                        finish(false, activity.getString(R.string.sign_in_failed));
                    }
                });
    }

    /** Link Facebook to the currently signed-in Firebase user (the existing account) — call only after the user confirms. */
    public void completeLinking(AuthCredential pendingCredential, Callback callback) {
        pending = callback;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Linking needs a signed-in Firebase user. The caller must already be signed in with the
        // existing account.
        if (user == null) {
            finish(false, activity.getString(R.string.link_account_failed));
            return;
        }
        user.linkWithCredential(pendingCredential).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                Callback cb = pending;
                pending = null;
                if (cb != null) cb.onSuccess();
            } else {
                Log.e(TAG, "Linking Facebook failed", task.getException());
                // Still reported as success: the user stays signed in with the existing account.
                Callback cb = pending;
                pending = null;
                if (cb != null) cb.onSuccess();
            }
        });
    }

    /**
     * Single exit for cancel and error. A null message falls back to sign_in_failed.
     */
    private void finish(boolean cancelled, String message) {
        Callback cb = pending;
        pending = null;
        if (cb == null) return;
        if (cancelled) cb.onCancelled();
        else cb.onError(message != null ? message : activity.getString(R.string.sign_in_failed));
    }
}
