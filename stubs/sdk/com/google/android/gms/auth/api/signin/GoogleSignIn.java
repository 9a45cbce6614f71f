/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Play services auth): Google's
 * services can't be had here.
 *
 * The account picker is the device's part. GoogleSignInClient.getSignInIntent() asks for it
 * (action "com.google.android.gms.auth.SIGN_IN", the options as extras); a run or test answers
 * as the device would, with the activity result data made by resultFor(request, email, name). resultFor is not part of the
 * real API: it is here because nothing else can play the picker, and it puts the chosen account
 * and, when the request asked for one, its ID token on the result.
 *
 * The ID token is an unsigned JWT-shaped string "header.payload." (base64url, no padding) whose
 * payload is {"iss":"https://accounts.google.com","aud":<server client id>,"sub":<account id>,
 * "email":...,"name":...}; email only when the request asked for it. The account id is 21 digits
 * taken from a SHA-256 of the lower-cased email, so the same email is the same account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_ACCOUNT_NAME = "accountName";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_DISPLAY_NAME = "displayName";
    private static final String EXTRA_ID_TOKEN = "idToken";

    /** The account signed in last on this device; GoogleSignInClient.signOut() clears it. */
    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Reads the picker's answer; without an account in it the sign-in counts as cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN));
        return Tasks.forResult(signedIn);
    }

    /** The device's answer to the picker request {@code signInIntent}: the account chosen. */
    public static Intent resultFor(Intent signInIntent, String email, String name) {
        String id = accountId(email);
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, name)
                .putExtra(EXTRA_ID_TOKEN, idToken(signInIntent.getStringExtra(EXTRA_SERVER_CLIENT_ID),
                        signInIntent.getBooleanExtra(EXTRA_REQUEST_EMAIL, false), id, email, name));
    }

    static String idToken(String serverClientId, boolean withEmail, String id, String email, String name) {
        if (serverClientId == null) return null;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("iss", "https://accounts.google.com");
        payload.put("aud", serverClientId);
        payload.put("sub", id);
        if (withEmail) payload.put("email", email);
        if (name != null) payload.put("name", name);
        return base64url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64url(new JSONObject(payload).toString()) + ".";
    }

    private static String accountId(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return "1" + new BigInteger(1, hash).toString().substring(0, 20);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
