/*
 * Stand-in for com.facebook.AccessToken (Facebook Login SDK): the SDK needs Facebook's services,
 * which can't be had here. A login gives it (see LoginManager) with the account the run chose.
 * Its token string carries that account: base64url (no padding) of the JSON
 * {"id":<user id>,"name":...,"email":...} (email only when given), which the FirebaseAuth
 * stand-in reads and GraphRequest answers from.
 */
package com.facebook;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AccessToken {

    final String userId;
    final String name;
    final String email;
    private final String token;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", userId);
        data.put("name", name);
        if (email != null) data.put("email", email);
        token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
    }

    public String getToken() {
        return token;
    }
}
