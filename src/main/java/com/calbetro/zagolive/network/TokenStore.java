/*
 * Keeps the access token, refresh token and user public id in memory. When it can be opened, it
 * also keeps them in an encrypted preferences file keyed by an Android Keystore master key.
 * Construction tries to open the file; on failure it resets the keyset and master key once and
 * retries. If that also fails, the store works from memory only and isPersistent returns false.
 * Reads return the in-memory value first and fall back to the file, so tokens saved in an earlier
 * process are still found.
 */
package com.calbetro.zagolive.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.security.KeyStore;

/**
 * Persists auth tokens in Android Keystore-backed {@link EncryptedSharedPreferences}.
 */
public final class TokenStore {

    private static final String TAG = "TokenStore";
    private static final String FILE = "phm_secure_prefs";
    /**
     * reset deletes this Keystore alias, the default one the MasterKey builder uses, so the next
     * open creates a fresh key.
     */
    private static final String MASTER_KEY_ALIAS = "_androidx_security_master_key_";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";
    private static final String KEY_USER_ID = "user_public_id";

    private static TokenStore instance;

    /**
     * Null when the encrypted file could not be opened even after reset; every write and read
     * checks it.
     */
    private SharedPreferences prefs;
    /**
     * The memory copies let reads succeed before apply has reached disk and when prefs is null.
     */
    private String memAccess;
    private String memRefresh;
    private String memUserId;

    private TokenStore(Context context) {
        Context app = context.getApplicationContext();
        prefs = open(app);
        if (prefs == null) {
            // Recovery runs once: drop the unreadable keyset/master key, then create fresh.
            Log.w(TAG, "Secure store could not be opened — resetting it once");
            // Reset runs only here, so construction retries at most once.
            reset(app);
            prefs = open(app);
        }
        if (prefs == null) {
            Log.e(TAG, "Secure store unavailable — tokens will not survive restart");
        }
    }

    @Nullable
    private static SharedPreferences open(Context app) {
        try {
            MasterKey masterKey = new MasterKey.Builder(app)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    app,
                    FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.w(TAG, "EncryptedSharedPreferences.create failed", e);
            return null;
        }
    }

    private static void reset(Context app) {
        try {
            // commit is synchronous, so the old entries are gone before the caller reopens the
            // file.
            app.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            Log.w(TAG, "Could not clear the old keyset file", e);
        }
        // A separate try block lets the key be deleted even if clearing the file failed.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                keyStore.deleteEntry(MASTER_KEY_ALIAS);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not drop the old master key", e);
        }
    }

    /**
     * synchronized keeps two threads from building two instances; only the first caller's context
     * is used.
     */
    public static synchronized TokenStore get(Context context) {
        if (instance == null) instance = new TokenStore(context);
        return instance;
    }

    public boolean isPersistent() {
        return prefs != null;
    }

    public void save(String accessToken, String refreshToken, String userPublicId) {
        memAccess = accessToken;
        memRefresh = refreshToken;
        memUserId = userPublicId;
        // apply writes asynchronously; the memory fields set above answer reads in the meantime.
        if (prefs != null) {
            prefs.edit()
                    .putString(KEY_ACCESS, accessToken)
                    .putString(KEY_REFRESH, refreshToken)
                    .putString(KEY_USER_ID, userPublicId)
                    .apply();
        }
    }

    /**
     * The user id is left as it was saved.
     */
    public void updateAccess(String accessToken, String refreshToken) {
        memAccess = accessToken;
        memRefresh = refreshToken;
        if (prefs != null) {
            prefs.edit()
                    .putString(KEY_ACCESS, accessToken)
                    .putString(KEY_REFRESH, refreshToken)
                    .apply();
        }
    }

    @Nullable
    public String accessToken() {
        // After a restart the memory fields are empty, so the value is read from the file and is
        // not cached back into memory.
        if (memAccess != null) return memAccess;
        return prefs != null ? prefs.getString(KEY_ACCESS, null) : null;
    }

    @Nullable
    public String refreshToken() {
        if (memRefresh != null) return memRefresh;
        return prefs != null ? prefs.getString(KEY_REFRESH, null) : null;
    }

    @Nullable
    public String userPublicId() {
        if (memUserId != null) return memUserId;
        return prefs != null ? prefs.getString(KEY_USER_ID, null) : null;
    }

    public boolean isLoggedIn() {
        String t = accessToken();
        // An empty token counts as logged out.
        return t != null && !t.isEmpty();
    }

    public void clear() {
        // clear on the editor removes every key in the file, not only the three token keys.
        memAccess = memRefresh = memUserId = null;
        if (prefs != null) prefs.edit().clear().apply();
    }
}
