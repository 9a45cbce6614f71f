/*
 * Stand-in for the app's backend: its whole in-memory state (users, sessions, app config, links,
 * settings), seeded from data/seed.json. Tests read and change it through Backend.state(); the
 * server runs every handler while holding this object's lock, so test code should do the same
 * (synchronized (state) {...}) or use the synchronized methods below.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {

    public static final class User {
        public String id, shortId, name, email, avatarUrl, gender, country, countryCode, bio;
        public String role = "USER";
        /** ACTIVE, DISABLED, or BANNED (by a monitor). */
        public String status = "ACTIVE";
        public String statusReason;
        /** Provider of the last sign-in: GOOGLE / FACEBOOK. */
        public String provider;
        public boolean verified;
        /** A diamond seller checked by the platform (the seller centre opens only then). */
        public boolean sellerVerified;
        /** Firebase uids (token "sub") that sign in as this user. */
        public List<String> firebaseUids = new ArrayList<>();
        /** Balances by wallet type (DIAMOND, SELLER_CREDIT, ...). */
        public Map<String, Long> wallets = new LinkedHashMap<>();
        /** FCM token by install id. */
        public Map<String, String> fcmTokens = new LinkedHashMap<>();
        public long createdAt, lastLoginAt, lastActiveAt;
        public int loginCount;

        public boolean disabled() { return "DISABLED".equals(status) || "BANNED".equals(status); }

        public String disabledMessage() {
            return statusReason != null ? statusReason : "Account disabled";
        }

        public long wallet(String type) { return wallets.getOrDefault(type, 0L); }
    }

    public static final class Session {
        public String userId, installId, accessToken, refreshToken;
        public long accessExpiresAt, refreshExpiresAt;
    }

    public static final class Link {
        public String key, name, url, description;
    }

    /** A diamond seller's KYC submission. */
    public static final class Kyc {
        /** PENDING, APPROVED or REJECTED (set by a reviewer, with a note on rejection). */
        public String status, fullName, idNumber, idFrontUrl, idBackUrl, note;
        public long submittedAt;
    }

    // ─── settings ─────────────────────────────────────────────────────────────
    public String deviceKey, hmacKey;
    public long accessTtlMs = 15 * 60_000L;
    public long refreshTtlMs = 30L * 24 * 3600_000L;
    public long signatureWindowSeconds = 300;
    /** Set by Backend at start; relative link URLs resolve against it. */
    public String baseUrl = "";

    // ─── data ─────────────────────────────────────────────────────────────────
    /** The AppConfig JSON as the app parses it ("links" is filled from the links below). */
    public JsonObject config = new JsonObject();
    public final Map<String, Link> links = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessionsByAccess = new HashMap<>();
    public final Map<String, Session> sessionsByRefresh = new HashMap<>();
    /** Provider of the last sign-in per install id. */
    public final Map<String, String> lastProvider = new HashMap<>();
    /** Invite templates, in InviteTemplateModel's keys. */
    public JsonArray inviteTemplates = new JsonArray();
    /** KYC submissions by user id. */
    public final Map<String, Kyc> kyc = new HashMap<>();
    /** The areas' own state (set when they register). */
    public BlocksArea blocks;
    public MonitorArea monitor;
    public CallsArea calls;
    /** The store area's catalog, owned items, VIP and SVIP (data/store.json). */
    public final StoreState store = new StoreState(data("store"));
    /** The levels, tasks, referral and leaderboard areas' own state (set when they register). */
    public LevelsArea levels;
    public TasksArea tasks;
    public ReferralArea referral;
    public LeaderboardArea leaderboard;
    public FeedArea feed;
    /** The profile and social area's own state (set when it registers). */
    public SocialArea social;
    /** The chat, official inbox and gifts areas' own state (set when they register). */
    public ChatArea chat;
    public OfficialArea official;
    public GiftsArea gifts;
    public RoomsArea rooms;
    public VoiceArea voice;

    private final SecureRandom random = new SecureRandom();

    /**
     * The seed named by -Dphm.seed, else /seed.json on the class path, else
     * stubs/backend/data/seed.json under the working directory.
     */
    public static State fromSeed() throws IOException {
        String path = System.getProperty("phm.seed");
        if (path != null) return load(Files.newBufferedReader(Path.of(path)));
        InputStream in = State.class.getResourceAsStream("/seed.json");
        if (in != null) return load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return load(Files.newBufferedReader(Path.of("stubs/backend/data/seed.json")));
    }

    /**
     * An area's own seed: /NAME.json on the class path, else stubs/backend/data/NAME.json under the
     * working directory. Each area keeps its data (rooms, store, chats...) in its own file.
     */
    public static JsonObject data(String name) {
        try (InputStream in = State.class.getResourceAsStream("/" + name + ".json")) {
            Reader r = in != null ? new InputStreamReader(in, StandardCharsets.UTF_8)
                    : Files.newBufferedReader(Path.of("stubs/backend/data/" + name + ".json"));
            try (r) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("no seed " + name, e);
        }
    }

    public static State load(Reader reader) throws IOException {
        State s = new State();
        JsonObject seed;
        try (Reader r = reader) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        JsonObject settings = seed.has("settings") ? seed.getAsJsonObject("settings") : new JsonObject();
        s.deviceKey = settings.has("deviceKey") ? settings.get("deviceKey").getAsString() : s.randomHex(16);
        s.hmacKey = settings.has("hmacKey") ? settings.get("hmacKey").getAsString() : s.randomHex(32);
        if (settings.has("accessTtlSeconds")) s.accessTtlMs = settings.get("accessTtlSeconds").getAsLong() * 1000;
        if (settings.has("refreshTtlSeconds")) s.refreshTtlMs = settings.get("refreshTtlSeconds").getAsLong() * 1000;
        if (settings.has("signatureWindowSeconds")) {
            s.signatureWindowSeconds = settings.get("signatureWindowSeconds").getAsLong();
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = Backend.GSON.fromJson(e, User.class);
            u.createdAt = now;
            s.users.put(u.id, u);
        }
        s.config = seed.getAsJsonObject("config");
        for (JsonElement e : seed.getAsJsonArray("links")) {
            Link l = Backend.GSON.fromJson(e, Link.class);
            s.links.put(l.key, l);
        }
        if (seed.has("inviteTemplates")) s.inviteTemplates = seed.getAsJsonArray("inviteTemplates");
        return s;
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    // ─── users ────────────────────────────────────────────────────────────────
    public synchronized User user(String id) { return users.get(id); }

    public synchronized User userByFirebaseUid(String uid) {
        for (User u : users.values()) if (u.firebaseUids.contains(uid)) return u;
        return null;
    }

    public synchronized User userByEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User u : users.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    /** A new user with the next id and short id. */
    public synchronized User newUser() {
        long next = 1000;
        for (User u : users.values()) {
            try {
                next = Math.max(next, Long.parseLong(u.shortId));
            } catch (NumberFormatException ignored) {
            }
        }
        User u = new User();
        u.shortId = String.valueOf(next + 1);
        u.id = "u" + u.shortId;
        u.createdAt = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    // ─── sessions ─────────────────────────────────────────────────────────────
    public synchronized Session openSession(User u, String installId) {
        Session s = new Session();
        s.userId = u.id;
        s.installId = installId;
        issue(s);
        return s;
    }

    /** New access and refresh tokens; the old ones stop working. */
    public synchronized void issue(Session s) {
        if (s.accessToken != null) sessionsByAccess.remove(s.accessToken);
        if (s.refreshToken != null) sessionsByRefresh.remove(s.refreshToken);
        long now = System.currentTimeMillis();
        s.accessToken = randomHex(24);
        s.refreshToken = randomHex(32);
        s.accessExpiresAt = now + accessTtlMs;
        s.refreshExpiresAt = now + refreshTtlMs;
        sessionsByAccess.put(s.accessToken, s);
        sessionsByRefresh.put(s.refreshToken, s);
    }

    public synchronized Session sessionByAccess(String token) { return sessionsByAccess.get(token); }

    public synchronized Session sessionByRefresh(String token) { return sessionsByRefresh.get(token); }

    public synchronized void endSession(Session s) {
        sessionsByAccess.remove(s.accessToken);
        sessionsByRefresh.remove(s.refreshToken);
    }

    /** Sessions still open for a user. */
    public synchronized List<Session> sessionsOf(String userId) {
        List<Session> out = new ArrayList<>();
        for (Session s : sessionsByRefresh.values()) if (s.userId.equals(userId)) out.add(s);
        return out;
    }

    /** Makes every access token expired now (their refresh tokens still work). */
    public synchronized void expireAccessTokens() {
        for (Session s : sessionsByAccess.values()) s.accessExpiresAt = System.currentTimeMillis() - 1;
    }

    // ─── config and links ─────────────────────────────────────────────────────
    public synchronized void setFeature(String name, boolean on) {
        section("features").addProperty(name, on);
    }

    public synchronized void setMaintenance(boolean active, String message) {
        section("maintenance").addProperty("active", active);
        section("maintenance").addProperty("message", message);
    }

    public synchronized boolean maintenanceActive() {
        JsonObject m = section("maintenance");
        return m.has("active") && m.get("active").getAsBoolean();
    }

    public synchronized String maintenanceMessage() {
        JsonObject m = section("maintenance");
        return m.has("message") && !m.get("message").isJsonNull() ? m.get("message").getAsString() : "MAINTENANCE";
    }

    /** A config sub-object, created when absent. */
    public synchronized JsonObject section(String name) {
        if (!config.has(name)) config.add(name, new JsonObject());
        return config.getAsJsonObject(name);
    }

    /** The config as answered: a copy with "links" holding every link's URL by key. */
    public synchronized JsonObject configJson() {
        JsonObject c = config.deepCopy();
        JsonObject map = new JsonObject();
        for (Link l : links.values()) map.addProperty(l.key, linkUrl(l));
        c.add("links", map);
        return c;
    }

    /** Absolute URL of a link; a relative one ("pages/privacy") is on this backend. */
    public synchronized String linkUrl(Link l) {
        return l.url.contains("://") ? l.url : baseUrl + l.url;
    }
}
