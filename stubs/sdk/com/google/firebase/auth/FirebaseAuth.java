/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth): Firebase Auth is not served
 * and needs Google's services.
 *
 * It keeps this process's users in memory, by email and by provider account, and reads the
 * providers' tokens itself: a Google ID token's JWT payload (sub, email, name; see the GoogleSignIn
 * stand-in) and a Facebook access token's base64url JSON (id, name, email; see the AccessToken
 * stand-in). A user's uid is made from the provider and email (or the provider's account id when
 * there is no email) of the sign-in that created it, so it is stable across runs.
 * A Facebook sign-in whose email already belongs to a user without that Facebook account fails
 * with FirebaseAuthUserCollisionException; Google, which vouches for its emails, signs in to that
 * user and adds the Google account to it. Results come as finished Tasks (listeners run on the
 * main looper).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> byEmail = new HashMap<>();
    /** Keyed by provider + ":" + the provider's account id. */
    private final Map<String, FirebaseUser> byAccount = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Account account = read(credential);
        if (account == null) return Tasks.forException(new IllegalArgumentException("Malformed credential"));
        FirebaseUser user = byAccount.get(account.key());
        if (user == null && account.email != null) {
            user = byEmail.get(account.email);
            if (user != null && !GoogleAuthProvider.PROVIDER_ID.equals(account.provider)) {
                return Tasks.forException(new FirebaseAuthUserCollisionException(
                        "An account already exists with the same email address", account.email, credential));
            }
        }
        if (user == null) user = new FirebaseUser(uid(account), account.email, account.name);
        add(user, account);
        user.signInProvider = account.provider;
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        Account account = read(credential);
        if (account == null) return Tasks.forException(new IllegalArgumentException("Malformed credential"));
        FirebaseUser owner = byAccount.get(account.key());
        if (owner != null && owner != user) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "This credential is already used by another account", account.email, credential));
        }
        add(user, account);
        return Tasks.forResult(new AuthResult(user));
    }

    private void add(FirebaseUser user, Account account) {
        byAccount.put(account.key(), user);
        if (account.email != null) byEmail.putIfAbsent(account.email, user);
    }

    /** The provider account a credential's token names, or null when the token can't be read. */
    private static Account read(AuthCredential credential) {
        try {
            if (GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                JSONObject payload = decode(credential.token.split("\\.")[1]);
                return new Account(credential.provider, payload.getString("sub"),
                        payload.optString("email", null), payload.optString("name", null));
            }
            JSONObject data = decode(credential.token);
            return new Account(credential.provider, data.getString("id"),
                    data.optString("email", null), data.optString("name", null));
        } catch (JSONException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static JSONObject decode(String base64url) throws JSONException {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(base64url), StandardCharsets.UTF_8));
    }

    private static String uid(Account account) {
        String seed = account.provider + ":" + (account.email != null ? account.email : account.id);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Account {
        final String provider;
        final String id;
        final String email;
        final String name;

        Account(String provider, String id, String email, String name) {
            this.provider = provider;
            this.id = id;
            this.email = email == null ? null : email.toLowerCase(Locale.ROOT);
            this.name = name;
        }

        String key() {
            return provider + ":" + id;
        }
    }
}
