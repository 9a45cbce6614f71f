/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): Firebase Auth is not served
 * and needs Google's services. Users are made and kept by FirebaseAuth.
 *
 * getIdToken() gives an unsigned JWT-shaped string "header.payload." (base64url, no padding) that
 * the backend stand-in reads; the payload is
 * {"sub":<uid>,"email":...,"name":...,"provider":"google.com"|"facebook.com"}, provider being the
 * one of the last sign-in; email and name only when known.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;
    String signInProvider;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("sub", uid);
        if (email != null) payload.put("email", email);
        if (displayName != null) payload.put("name", displayName);
        payload.put("provider", signInProvider);
        return Tasks.forResult(new GetTokenResult(base64url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + base64url(new JSONObject(payload).toString()) + "."));
    }

    /** Adds the credential's provider account to this user. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    private static String base64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
