/*
 * Stand-in for the app's backend, profile and social area: the own profile's extras (birthday,
 * place) and its edits, avatar and image uploads (kept here and served back under /uploads/),
 * public profiles (each view by another user is a visit), supporters by period (summed from the
 * gifts each user received: seeded, and sent through the gifts area), followers / following /
 * friends / visitors / friend requests, follow, friend actions, report reasons and reports, and
 * the location report. Seeded from data/social.json; the decorations worn are the store area's, a
 * host's agency the work centre area's, the voice room a user is in the voice area's; users are
 * read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;

/**
 * register builds one instance, seeds it from the social data by turning each agoHours into epoch
 * ms before now, puts it on State.social and binds the profile, people, friend, follow, report and
 * upload routes to it. Follows, friendships, requests and visits are lists of Edge that are
 * scanned in full on each query, and a friendship is one edge per pair, so checks look both ways.
 * Each public-profile view by another user adds a visit. Supporter rankings sum the seeded gifts
 * together with the gifts area's sent gifts. Uploads are kept as bytes in files and served back by
 * the uploads route, which passes on paths it does not hold.
 */
public final class SocialArea {

    /** What a profile holds beyond State.User. */
    public static final class Extra {
        public String dateOfBirth, location, coverUrl;
    }

    /** a → b (a follows b, a asked b), or a pair of friends; at is epoch ms. */
    public static final class Edge {
        public String a, b;
        public long at;

        public Edge(String a, String b, long at) {
            this.a = a;
            this.b = b;
            this.at = at;
        }
    }

    /** Diamonds "from" sent "to" (gifts, in rooms or chat). */
    public static final class Gift {
        public String from, to;
        public long diamonds, at;
    }

    public static final class Report {
        public String by, user, reason, title, details;
        public long at;
    }

    static final int PAGE = 20;
    static final long ONLINE_MS = 5 * 60_000L;

    public final Map<String, Extra> extras = new HashMap<>();
    public final List<Edge> follows = new ArrayList<>();
    public final List<Edge> friends = new ArrayList<>();
    public final List<Edge> requests = new ArrayList<>();
    /** by (a) visited the profile of b. */
    public final List<Edge> visits = new ArrayList<>();
    public final List<Gift> gifts = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public JsonArray reportReasons = new JsonArray();
    /** Uploaded files by path under /uploads/ ("avatars/u1001-1.jpg"). */
    public final Map<String, byte[]> files = new HashMap<>();

    private final State st;

    private SocialArea(State st) {
        this.st = st;
    }

    static void register(Backend b) {
        State st = b.state();
        SocialArea s = new SocialArea(st);
        s.seed(State.data("social"));
        st.social = s;
        b.api("PATCH", "users/me", Access.USER, r -> s.update(st, r));
        b.api("POST", "users/me/avatar", Access.USER, r -> {
            r.user.avatarUrl = s.store(st, "avatars", r.user.id, filePart(r));
            JsonObject out = AuthArea.ok(null);
            out.addProperty("avatarUrl", r.user.avatarUrl);
            return out;
        });
        b.api("POST", "uploads/image", Access.USER, r -> {
            JsonObject out = new JsonObject();
            out.addProperty("url", s.store(st, "images", r.user.id, filePart(r)));
            return out;
        });
        b.page("GET", "/uploads/{dir}/{name}", r -> s.file(r.param("dir") + "/" + r.param("name")));
        b.api("POST", "users/me/location", Access.USER, r -> s.location(r));
        b.api("GET", "users/{id}/profile", Access.USER, r -> s.publicProfile(st, r));
        b.api("GET", "users/{id}/supporters", Access.USER, r -> s.supporters(st, r));
        b.api("GET", "users/{id}/followers", Access.USER, r -> {
            String id = target(st, r).id;
            return s.people(st, r, byTime(s.follows, e -> e.b.equals(id), true), null);
        });
        b.api("GET", "users/{id}/following", Access.USER, r -> {
            String id = target(st, r).id;
            return s.people(st, r, byTime(s.follows, e -> e.a.equals(id), false), null);
        });
        b.api("GET", "users/{id}/visitors", Access.USER, r -> s.visitors(st, r));
        b.api("GET", "friends", Access.USER, r -> s.people(st, r, s.friendsOf(r.user.id), null));
        b.api("GET", "friends/requests", Access.USER, r ->
                s.people(st, r, byTime(s.requests, e -> e.b.equals(r.user.id), true), null));
        b.api("GET", "friends/requests/count", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.addProperty("count", s.requests.stream().filter(e -> e.b.equals(r.user.id)).count());
            return out;
        });
        b.api("POST", "friends/{id}/request", Access.USER, r -> s.friend(st, r, "request"));
        b.api("POST", "friends/{id}/accept", Access.USER, r -> s.friend(st, r, "accept"));
        b.api("POST", "friends/{id}/decline", Access.USER, r -> s.friend(st, r, "decline"));
        b.api("DELETE", "friends/{id}", Access.USER, r -> s.friend(st, r, "unfriend"));
        b.api("POST", "users/{id}/follow", Access.USER, r -> s.follow(st, r, true));
        b.api("DELETE", "users/{id}/follow", Access.USER, r -> s.follow(st, r, false));
        b.api("GET", "chat/report-reasons", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.add("reasons", s.reportReasons);
            return out;
        });
        b.api("POST", "chat/users/{id}/report", Access.USER, r -> s.report(st, r));
    }

    private void seed(JsonObject d) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("profiles").entrySet()) {
            extras.put(e.getKey(), Backend.GSON.fromJson(e.getValue(), Extra.class));
        }
        String[] lists = {"follows", "friends", "requests", "visits"};
        List<List<Edge>> into = List.of(follows, friends, requests, visits);
        for (int i = 0; i < lists.length; i++) {
            for (JsonElement e : d.getAsJsonArray(lists[i])) {
                JsonObject o = e.getAsJsonObject();
                into.get(i).add(new Edge(o.get("a").getAsString(), o.get("b").getAsString(),
                        now - o.get("agoHours").getAsLong() * 3600_000L));
            }
        }
        for (JsonElement e : d.getAsJsonArray("gifts")) {
            Gift g = Backend.GSON.fromJson(e, Gift.class);
            g.at = now - e.getAsJsonObject().get("agoHours").getAsLong() * 3600_000L;
            gifts.add(g);
        }
        reportReasons = d.getAsJsonArray("reportReasons");
    }

    Extra extra(String userId) {
        return extras.computeIfAbsent(userId, k -> new Extra());
    }

    // ─── profiles ─────────────────────────────────────────────────────────────

    /** A user as MeResponse: AuthArea's account, profile and wallets, with extras and counts. */
    public JsonObject profile(State.User u) {
        JsonObject out = AuthArea.profile(u);
        Extra x = extra(u.id);
        JsonObject p = out.getAsJsonObject("profile");
        p.addProperty("dateOfBirth", x.dateOfBirth);
        p.addProperty("location", x.location);
        p.addProperty("coverUrl", x.coverUrl);
        JsonObject counts = new JsonObject();
        counts.addProperty("followers", count(follows, e -> e.b.equals(u.id)));
        counts.addProperty("following", count(follows, e -> e.a.equals(u.id)));
        counts.addProperty("friends", friendsOf(u.id).size());
        counts.addProperty("visitors", visitorsOf(u.id).size());
        out.add("counts", counts);
        out.add("decorations", StoreArea.decorations(st, u.id));
        return out;
    }

    /** PATCH users/me: only the fields sent change; name and bio within the config's limits. */
    Object update(State st, Req r) {
        JsonObject body = r.json();
        JsonObject limits = st.section("limits");
        String name = AuthArea.str(body, "name", null);
        if (name != null) {
            int max = limits.has("nameMaxLength") ? limits.get("nameMaxLength").getAsInt() : 32;
            name = name.trim();
            if (name.length() < 2 || name.length() > max) {
                throw new Fail(400, "BAD_NAME", "Name must be 2 to " + max + " characters");
            }
            r.user.name = name;
        }
        String bio = AuthArea.str(body, "bio", null);
        if (bio != null) {
            int max = limits.has("bioMaxLength") ? limits.get("bioMaxLength").getAsInt() : 150;
            if (bio.length() > max) throw new Fail(400, "BAD_BIO", "Bio must be at most " + max + " characters");
            r.user.bio = bio;
        }
        String dob = AuthArea.str(body, "dateOfBirth", null);
        if (dob != null) {
            try {
                if (LocalDate.parse(dob).isAfter(LocalDate.now(ZoneOffset.UTC).minusYears(13))) {
                    throw new Fail(400, "TOO_YOUNG", "You must be at least 13");
                }
            } catch (DateTimeParseException e) {
                throw new Fail(400, "BAD_DATE", "Birthday must be YYYY-MM-DD");
            }
            extra(r.user.id).dateOfBirth = dob;
        }
        r.user.gender = AuthArea.str(body, "gender", r.user.gender);
        r.user.country = AuthArea.str(body, "country", r.user.country);
        r.user.countryCode = AuthArea.str(body, "countryCode", r.user.countryCode);
        r.user.avatarUrl = AuthArea.str(body, "avatarUrl", r.user.avatarUrl);
        return profile(r.user);
    }

    /** LocationRequest: the place shown on the profile is "city, country". */
    Object location(Req r) {
        JsonObject body = r.json();
        String country = AuthArea.str(body, "country", null);
        String city = AuthArea.str(body, "city", null);
        if (country != null) {
            r.user.country = country;
            r.user.countryCode = AuthArea.str(body, "countryCode", r.user.countryCode);
            extra(r.user.id).location = city != null ? city + ", " + country : country;
        }
        return AuthArea.ok("Location saved");
    }

    /** PublicProfileResponse, as the caller sees the user; a view of another's profile is a visit. */
    Object publicProfile(State st, Req r) {
        State.User u = target(st, r);
        String me = r.user.id;
        if (!u.id.equals(me)) {
            visits.add(new Edge(me, u.id, System.currentTimeMillis()));
        }
        JsonObject out = profile(u);
        JsonObject counts = out.getAsJsonObject("counts");
        JsonObject rel = new JsonObject();
        rel.addProperty("isMe", u.id.equals(me));
        rel.addProperty("isFollowing", has(follows, me, u.id));
        rel.addProperty("friendState", friendState(me, u.id));
        for (String k : new String[]{"followers", "following", "friends"}) rel.add(k, counts.get(k));
        out.add("relation", rel);
        out.addProperty("isOnline", online(u));
        out.add("voiceRoom", voiceRoomOf(u.id));
        for (WorkCenterArea.Hosting h : WorkCenterArea.of(st).hostings) {
            if (!h.userId.equals(u.id)) continue;
            JsonObject agency = new JsonObject();
            agency.addProperty("id", h.agencyId);
            agency.addProperty("name", st.user(h.agencyId).name);
            out.add("agency", agency);
            break;
        }
        JsonArray top = new JsonArray();
        for (JsonObject row : ranked(st, u.id, 0)) {
            if (top.size() == 3) break;
            top.add(row);
        }
        out.add("topSupporters", top);
        return out;
    }

    /** SupportersResponse: senders ranked by diamonds sent in the period, the first three apart. */
    Object supporters(State st, Req r) {
        State.User u = target(st, r);
        String period = r.query("period");
        long since;
        if ("daily".equals(period)) {
            since = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } else if ("weekly".equals(period)) {
            since = System.currentTimeMillis() - 7 * 24 * 3600_000L;
        } else if ("monthly".equals(period)) {
            since = System.currentTimeMillis() - 30 * 24 * 3600_000L;
        } else {
            throw new Fail(400, "BAD_PERIOD", "Period must be daily, weekly or monthly");
        }
        List<JsonObject> rows = ranked(st, u.id, since);
        JsonArray top = new JsonArray(), rest = new JsonArray();
        for (JsonObject row : rows) (top.size() < 3 ? top : rest).add(row);
        JsonObject out = AuthArea.ok(null);
        out.addProperty("period", period);
        out.add("top", top);
        out.add("list", rest);
        return out;
    }

    /** SupporterRows of everyone who sent the user gifts since then, most diamonds first. */
    List<JsonObject> ranked(State st, String userId, long since) {
        Map<String, Long> sums = new LinkedHashMap<>();
        for (Gift g : gifts) {
            if (g.to.equals(userId) && g.at >= since) sums.merge(g.from, g.diamonds, Long::sum);
        }
        for (GiftsArea.Sent g : st.gifts.sent) {
            if (g.to.equals(userId) && g.at >= since) sums.merge(g.from, g.diamonds, Long::sum);
        }
        List<Map.Entry<String, Long>> order = new ArrayList<>(sums.entrySet());
        order.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, Long> e : order) {
            State.User s = st.user(e.getKey());
            JsonObject deco = StoreArea.decorations(st, s.id);
            JsonObject row = new JsonObject();
            row.addProperty("rank", rows.size() + 1);
            row.addProperty("id", s.id);
            row.addProperty("name", s.name);
            row.addProperty("avatarUrl", s.avatarUrl);
            row.addProperty("diamonds", String.valueOf(e.getValue()));
            if (deco != null) {
                row.add("frame", deco.get("frame"));
                for (String k : new String[]{"king", "crown", "vvip", "vip"}) {
                    if (deco.has(k)) { row.add("badge", deco.get(k)); break; }
                }
            }
            rows.add(row);
        }
        return rows;
    }

    // ─── people ───────────────────────────────────────────────────────────────

    /** PeopleResponse: one page of those users as the caller sees them. */
    Object people(State st, Req r, List<String> ids, Map<String, Long> visitedAt) {
        int page = Math.max(1, r.query("page") != null ? Integer.parseInt(r.query("page")) : 1);
        JsonArray users = new JsonArray();
        for (String id : ids.subList(Math.min(ids.size(), (page - 1) * PAGE), Math.min(ids.size(), page * PAGE))) {
            State.User u = st.user(id);
            JsonObject p = new JsonObject();
            p.addProperty("id", u.id);
            p.addProperty("shortId", u.shortId);
            p.addProperty("name", u.name);
            p.addProperty("avatarUrl", u.avatarUrl);
            p.addProperty("country", u.country);
            p.addProperty("gender", u.gender);
            p.addProperty("verified", u.verified);
            p.addProperty("friendState", friendState(r.user.id, u.id));
            p.addProperty("isFollowing", has(follows, r.user.id, u.id));
            p.addProperty("isOnline", online(u));
            if (visitedAt != null) p.addProperty("visitedAt", AuthArea.iso(visitedAt.get(id)));
            JsonObject room = voiceRoomOf(u.id);
            if (room != null) {
                p.add("liveRoomId", room.get("id"));
                p.addProperty("liveRoomKind", "VOICE");
            }
            users.add(p);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("users", users);
        out.addProperty("total", ids.size());
        out.addProperty("page", page);
        return out;
    }

    Object visitors(State st, Req r) {
        Map<String, Long> last = visitorsOf(target(st, r).id);
        List<String> ids = new ArrayList<>(last.keySet());
        ids.sort((x, y) -> Long.compare(last.get(y), last.get(x)));
        return people(st, r, ids, last);
    }

    /** Each visitor of the user, at their latest visit. */
    public Map<String, Long> visitorsOf(String userId) {
        Map<String, Long> last = new HashMap<>();
        for (Edge v : visits) if (v.b.equals(userId)) last.merge(v.a, v.at, Math::max);
        return last;
    }

    List<String> friendsOf(String userId) {
        List<String> out = new ArrayList<>();
        for (Edge e : byTimeEdges(friends)) {
            if (e.a.equals(userId)) out.add(e.b);
            else if (e.b.equals(userId)) out.add(e.a);
        }
        return out;
    }

    /** ME, FRIENDS, SENT (me asked them), RECEIVED (they asked me) or NONE. */
    public String friendState(String me, String other) {
        if (me.equals(other)) return "ME";
        if (has(friends, me, other) || has(friends, other, me)) return "FRIENDS";
        if (has(requests, me, other)) return "SENT";
        if (has(requests, other, me)) return "RECEIVED";
        return "NONE";
    }

    /**
     * A request to someone who asked first makes friends, as does accepting; asking or accepting
     * also follows them. Decline drops a request either way; unfriend keeps the follows.
     */
    Object friend(State st, Req r, String action) {
        String me = r.user.id, other = target(st, r).id;
        if (me.equals(other)) throw new Fail(400, "SELF", "That is you");
        String state = friendState(me, other);
        long now = System.currentTimeMillis();
        switch (action + " " + state) {
            case "request NONE":
                requests.add(new Edge(me, other, now));
                if (!has(follows, me, other)) follows.add(new Edge(me, other, now));
                break;
            case "request RECEIVED":
            case "accept RECEIVED":
                remove(requests, other, me);
                friends.add(new Edge(me, other, now));
                if (!has(follows, me, other)) follows.add(new Edge(me, other, now));
                break;
            case "request SENT":
            case "request FRIENDS":
                break;
            case "decline RECEIVED":
                remove(requests, other, me);
                break;
            case "decline SENT":
                remove(requests, me, other);
                break;
            case "unfriend FRIENDS":
                remove(friends, me, other);
                remove(friends, other, me);
                break;
            default:
                throw new Fail(409, "BAD_STATE", "Not possible now (" + state.toLowerCase() + ")");
        }
        JsonObject out = AuthArea.ok(null);
        out.addProperty("state", friendState(me, other));
        return out;
    }

    /** RoomModels.FollowResponse, with the user's follower count after the change. */
    Object follow(State st, Req r, boolean on) {
        String me = r.user.id, other = target(st, r).id;
        if (me.equals(other)) throw new Fail(400, "SELF", "You can't follow yourself");
        if (!on) remove(follows, me, other);
        else if (!has(follows, me, other)) follows.add(new Edge(me, other, System.currentTimeMillis()));
        JsonObject out = AuthArea.ok(null);
        out.addProperty("isFollowing", on);
        out.addProperty("friendState", friendState(me, other));
        out.addProperty("followers", count(follows, e -> e.b.equals(other)));
        return out;
    }

    // ─── reports, agency status, files ───────────────────────────────────────

    /** ReportRequest {reason, title, details}: the reason must be one of the report reasons. */
    Object report(State st, Req r) {
        State.User u = target(st, r);
        JsonObject body = r.json();
        String reason = AuthArea.str(body, "reason", "");
        boolean known = false;
        for (JsonElement e : reportReasons) known |= e.getAsJsonObject().get("key").getAsString().equals(reason);
        if (!known) throw new Fail(400, "BAD_REASON", "Pick a reason");
        Report rep = new Report();
        rep.by = r.user.id;
        rep.user = u.id;
        rep.reason = reason;
        rep.title = AuthArea.str(body, "title", null);
        rep.details = AuthArea.str(body, "details", null);
        rep.at = System.currentTimeMillis();
        reports.add(rep);
        return AuthArea.ok("Report sent");
    }

    /** The voice room the user is in now ({id, name}), or null. */
    JsonObject voiceRoomOf(String userId) {
        for (VoiceArea.Room v : st.voice.rooms.values()) {
            if (!v.online.contains(userId)) continue;
            JsonObject room = new JsonObject();
            room.addProperty("id", v.id);
            room.addProperty("name", v.name);
            return room;
        }
        return null;
    }

    /** Keeps the bytes and gives their absolute URL. */
    String store(State st, String dir, String userId, byte[] bytes) {
        String path = dir + "/" + userId + "-" + (files.size() + 1) + ".jpg";
        files.put(path, bytes);
        return st.baseUrl + "uploads/" + path;
    }

    /** An uploaded file; other uploads (chat media) are the next route's. */
    Reply file(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) throw new Backend.Pass();
        String type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png"
                : "application/octet-stream";
        return new Reply(200, type, bytes);
    }

    /** The content of a multipart/form-data body's first part. */
    static byte[] filePart(Req r) {
        String type = r.header("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new Fail(400, "BAD_REQUEST", "A file is required");
        byte[] end = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        int from = indexOf(r.raw, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0) + 4;
        int to = indexOf(r.raw, end, from);
        if (from < 4 || to <= from) throw new Fail(400, "BAD_REQUEST", "A file is required");
        return Arrays.copyOfRange(r.raw, from, to);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ─── helpers ──────────────────────────────────────────────────────────────

    /** The {id} of the path: a user id or short id. */
    static State.User target(State st, Req r) {
        String id = r.param("id");
        State.User u = st.user(id);
        if (u == null) for (State.User x : st.users.values()) if (id.equals(x.shortId)) u = x;
        if (u == null) throw new Fail(404, "USER_NOT_FOUND", "User not found");
        return u;
    }

    static boolean online(State.User u) {
        return System.currentTimeMillis() - u.lastActiveAt < ONLINE_MS;
    }

    public static boolean has(List<Edge> edges, String a, String b) {
        for (Edge e : edges) if (e.a.equals(a) && e.b.equals(b)) return true;
        return false;
    }

    static void remove(List<Edge> edges, String a, String b) {
        edges.removeIf(e -> e.a.equals(a) && e.b.equals(b));
    }

    static int count(List<Edge> edges, Predicate<Edge> which) {
        return (int) edges.stream().filter(which).count();
    }

    static List<Edge> byTimeEdges(List<Edge> edges) {
        List<Edge> out = new ArrayList<>(edges);
        out.sort((x, y) -> Long.compare(y.at, x.at));
        return out;
    }

    /** The a (or b) ends of the matching edges, newest first. */
    static List<String> byTime(List<Edge> edges, Predicate<Edge> which, boolean takeA) {
        List<String> out = new ArrayList<>();
        for (Edge e : byTimeEdges(edges)) if (which.test(e)) out.add(takeA ? e.a : e.b);
        return out;
    }
}
