/*
 * Stand-in for the app's backend, auth and account area: Firebase sign-in (the Firebase stand-in's
 * unsigned ID token), token refresh with rotation, logout, last provider per install, the own
 * profile, heartbeat and FCM token. Everything is read from and written to State.
 */
package stubs.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

/**
 * Binds the sign-in and own-account routes to handlers that read and write the shared State;
 * Backend checks the signature on every route but fills in the caller's user and session only on
 * USER routes. Login decodes the token's payload, finds or creates the user, records the install's
 * provider and FCM token, then opens a session whose tokens go back with the profile. Refresh and
 * logout then find that session by its refresh token.
 */
final class AuthArea {

    private AuthArea() {}

    static void register(Backend b) {
        State st = b.state();
        b.api("POST", "auth/firebase-login", Access.OPEN, r -> firebaseLogin(st, r));
        b.api("POST", "auth/refresh", Access.OPEN, r -> refresh(st, r));
        b.api("GET", "auth/last-provider", Access.OPEN, r -> lastProvider(st, r));
        b.api("POST", "auth/logout", Access.USER, r -> logout(st, r));
        b.api("GET", "users/me", Access.USER, r -> me(st, r));
        b.api("POST", "users/me/heartbeat", Access.USER, r -> {
            r.user.lastActiveAt = System.currentTimeMillis();
            return ok("OK");
        });
        b.api("POST", "users/me/fcm-token", Access.USER, r -> {
            JsonObject body = r.json();
            r.user.fcmTokens.put(str(body, "installId", "unknown"), str(body, "fcmToken", null));
            return ok("Token saved");
        });
    }

    /** Token payload → user (by sub, else by email, else new) → session, as ApiModels.AuthResponse. */
    static Object firebaseLogin(State st, Req r) {
        JsonObject body = r.json();
        String idToken = str(body, "idToken", null);
        if (idToken == null) throw new Fail(400, "BAD_REQUEST", "idToken is required");
        JsonObject claims = claims(idToken);
        String sub = str(claims, "sub", null);
        if (sub == null) throw new Fail(400, "INVALID_ID_TOKEN", "ID token has no subject");
        String email = str(claims, "email", null);
        String provider = providerOf(str(claims, "provider", ""));

        State.User u = st.userByFirebaseUid(sub);
        if (u == null) {
            u = st.userByEmail(email);
            if (u != null) u.firebaseUids.add(sub);
        }
        boolean isNew = u == null;
        if (isNew) {
            u = st.newUser();
            u.firebaseUids.add(sub);
            u.email = email;
            u.name = str(claims, "name", "User " + u.shortId);
            u.avatarUrl = str(claims, "picture", null);
            u.countryCode = str(body, "countryCode", null);
            JsonObject bonus = st.section("signupBonus");
            if (bonus.has("enabled") && bonus.get("enabled").getAsBoolean()) {
                u.wallets.put("DIAMOND", u.wallet("DIAMOND") + bonus.get("diamonds").getAsLong());
            }
        }
        if (u.disabled()) throw new Fail(403, "ACCOUNT_DISABLED", u.disabledMessage());

        String installId = str(body, "installId", "unknown");
        long now = System.currentTimeMillis();
        u.provider = provider;
        u.lastLoginAt = now;
        u.lastActiveAt = now;
        u.loginCount++;
        String fcm = str(body, "fcmToken", null);
        if (fcm != null) u.fcmTokens.put(installId, fcm);
        st.lastProvider.put(installId, provider);

        State.Session s = st.openSession(u, installId);
        JsonObject out = profile(u);
        out.addProperty("isNewUser", isNew);
        out.add("tokens", tokens(s));
        return out;
    }

    /** Rotates both tokens of the session the refresh token belongs to. */
    static Object refresh(State st, Req r) {
        State.Session s = st.sessionByRefresh(str(r.json(), "refreshToken", ""));
        if (s == null || s.refreshExpiresAt <= System.currentTimeMillis()) {
            throw new Fail(401, "INVALID_REFRESH_TOKEN", "Session expired");
        }
        State.User u = st.user(s.userId);
        if (u.disabled()) {
            st.endSession(s);
            throw new Fail(403, "ACCOUNT_DISABLED", u.disabledMessage());
        }
        st.issue(s);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("tokens", tokens(s));
        return out;
    }

    static Object lastProvider(State st, Req r) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("provider", st.lastProvider.get(r.query("installId")));
        return out;
    }

    /** Ends the caller's session and the one the body's refresh token names (if another). */
    static Object logout(State st, Req r) {
        st.endSession(r.session);
        State.Session named = st.sessionByRefresh(str(r.json(), "refreshToken", ""));
        if (named != null && named.userId.equals(r.user.id)) st.endSession(named);
        return ok("Logged out");
    }

    /**
     * The own profile with its social extras, and the monitor powers (MeResponse.monitor) when the
     * user has any.
     */
    static Object me(State st, Req r) {
        r.user.lastActiveAt = System.currentTimeMillis();
        JsonObject out = st.social.profile(r.user);
        out.add("monitor", st.monitor.powers.get(r.user.id));
        // The decorations worn (StoreArea).
        out.add("decorations", StoreArea.decorations(st, r.user.id));
        return out;
    }

    /** A user in ApiModels.ProfileResponse's shape (account, profile, wallets). */
    static JsonObject profile(State.User u) {
        JsonObject account = new JsonObject();
        account.addProperty("id", u.id);
        account.addProperty("shortId", u.shortId);
        account.addProperty("email", u.email);
        account.addProperty("emailVerified", u.email != null);
        account.addProperty("provider", u.provider);
        account.addProperty("role", u.role);
        account.addProperty("status", u.status);
        account.addProperty("statusReason", u.statusReason);
        account.addProperty("verified", u.verified);
        account.addProperty("sellerVerified", u.sellerVerified);
        account.addProperty("loginCount", u.loginCount);
        account.addProperty("createdAt", iso(u.createdAt));
        account.addProperty("lastLoginAt", iso(u.lastLoginAt));
        account.addProperty("lastActiveAt", iso(u.lastActiveAt));

        JsonObject profile = new JsonObject();
        profile.addProperty("name", u.name);
        profile.addProperty("avatarUrl", u.avatarUrl);
        profile.addProperty("gender", u.gender);
        profile.addProperty("country", u.country);
        profile.addProperty("countryCode", u.countryCode);
        profile.addProperty("bio", u.bio);

        JsonObject wallets = new JsonObject();
        for (Map.Entry<String, Long> w : u.wallets.entrySet()) {
            wallets.addProperty(w.getKey(), String.valueOf(w.getValue()));
        }

        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("account", account);
        out.add("profile", profile);
        out.add("wallets", wallets);
        return out;
    }

    /** ApiModels.Tokens. */
    static JsonObject tokens(State.Session s) {
        JsonObject t = new JsonObject();
        t.addProperty("tokenType", "Bearer");
        t.addProperty("accessToken", s.accessToken);
        t.addProperty("accessExpiresIn", (s.accessExpiresAt - System.currentTimeMillis()) / 1000);
        t.addProperty("refreshToken", s.refreshToken);
        t.addProperty("refreshExpiresAt", iso(s.refreshExpiresAt));
        return t;
    }

    /** The payload of "header.payload.signature" (base64url JSON); the signature is not checked. */
    static JsonObject claims(String idToken) {
        String[] parts = idToken.split("\\.");
        try {
            byte[] json = Base64.getUrlDecoder().decode(parts[1]);
            return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "INVALID_ID_TOKEN", "Malformed ID token");
        }
    }

    /** Firebase sign-in provider id → the app's provider name. */
    static String providerOf(String firebaseProvider) {
        switch (firebaseProvider) {
            case "google.com": return "GOOGLE";
            case "facebook.com": return "FACEBOOK";
            default: return firebaseProvider.toUpperCase();
        }
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        return o;
    }

    static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /** Times as the app's parsers read them: UTC with milliseconds. */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static String iso(long ms) {
        return ms == 0 ? null : ISO.format(Instant.ofEpochMilli(ms));
    }
}
