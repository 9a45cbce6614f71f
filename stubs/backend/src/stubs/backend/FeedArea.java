/*
 * Stand-in for the app's backend, home and discovery area: the room feeds (the rooms on air in
 * RoomsArea and VoiceArea, by type, kind and page), the home sliders (ranked from the diamonds
 * gifted), online people, user search, each user's notifications (list, unread count, read-all)
 * and the banner pictures (small SVGs made here). Gifts, agencies, banners and notifications are
 * seeded from data/feed.json; rooms are the rooms areas', follows the social area's; users are
 * read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;

public final class FeedArea {

    /** A room on the feeds, as a card; kind is LIVE or VOICE. */
    public static final class Room {
        public String id, owner, kind, name, coverUrl;
        public int online;
        public boolean inPk;
    }

    public static final class Gift {
        public String from, to;
        public long diamonds;
    }

    public static final class Agency {
        public String name, code, owner;
        public List<String> hosts = new ArrayList<>();
    }

    public static final class Notice {
        public String id, user, type, title, body, at;
        public boolean read;
    }

    public static final class Banner {
        public String id, title, color, link;
    }

    /** A user counts as online this long after their last request that marks them active. */
    static final long ONLINE_MS = 3 * 60_000L;
    static final int PEOPLE_PAGE = 20;

    public final List<Gift> gifts = new ArrayList<>();
    public final List<Agency> agencies = new ArrayList<>();
    public final List<Banner> banners = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    /** Slider rows' settings (enabled, intervalSec) by row name. */
    public JsonObject sliders = new JsonObject();

    private FeedArea() {}

    static void register(Backend b) {
        State st = b.state();
        FeedArea f = new FeedArea();
        JsonObject seed = State.data("feed");
        for (JsonElement e : seed.getAsJsonArray("gifts")) f.gifts.add(Backend.GSON.fromJson(e, Gift.class));
        for (JsonElement e : seed.getAsJsonArray("agencies")) f.agencies.add(Backend.GSON.fromJson(e, Agency.class));
        for (JsonElement e : seed.getAsJsonArray("banners")) f.banners.add(Backend.GSON.fromJson(e, Banner.class));
        for (JsonElement e : seed.getAsJsonArray("notifications")) f.notices.add(Backend.GSON.fromJson(e, Notice.class));
        f.sliders = seed.getAsJsonObject("sliders");
        st.feed = f;

        b.api("GET", "rooms", Access.USER, r -> f.rooms(st, r));
        b.api("GET", "sliders", Access.USER, r -> f.sliders(st));
        b.api("GET", "users/online", Access.USER, r -> f.online(st, r));
        b.api("GET", "users/search", Access.USER, r -> search(st, r));
        b.api("GET", "notifications", Access.USER, r -> f.notifications(r));
        b.api("GET", "notifications/unread-count", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.addProperty("count", f.notices.stream().filter(n -> n.user.equals(r.user.id) && !n.read).count());
            return out;
        });
        b.api("POST", "notifications/read-all", Access.USER, r -> {
            f.notices.stream().filter(n -> n.user.equals(r.user.id)).forEach(n -> n.read = true);
            return AuthArea.ok("All read");
        });
        b.page("GET", "/art/banners/{name}", r -> f.bannerArt(r.param("name")));
    }

    /**
     * Open rooms, busiest first, one page. type: ALL, LIVE, VOICE, PK (in a battle) or FOLLOWING
     * (owners the caller follows); kind, when given, keeps that room kind only.
     */
    Object rooms(State st, Req r) {
        String type = r.query("type") == null ? "ALL" : r.query("type").toUpperCase(Locale.ROOT);
        String kind = r.query("kind");
        int page = Math.max(1, intQuery(r, "page", 1));
        int limit = Math.max(1, intQuery(r, "limit", 20));
        Predicate<Room> fits;
        switch (type) {
            case "LIVE": case "VOICE": fits = x -> x.kind.equals(type); break;
            case "PK": fits = x -> x.inPk; break;
            case "FOLLOWING": fits = x -> SocialArea.has(st.social.follows, r.user.id, x.owner); break;
            default: fits = x -> true;
        }
        JsonArray out = new JsonArray();
        onAir(st).stream().filter(x -> fits.test(x) && (kind == null || x.kind.equals(kind)))
                .sorted(Comparator.comparingInt((Room x) -> -x.online))
                .skip((long) (page - 1) * limit).limit(limit)
                .forEach(x -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", x.id);
                    o.addProperty("name", x.name);
                    o.addProperty("type", x.kind);
                    o.addProperty("coverUrl", x.coverUrl);
                    o.addProperty("online", x.online);
                    o.addProperty("inPk", x.inPk);
                    out.add(o);
                });
        JsonObject res = AuthArea.ok(null);
        res.add("rooms", out);
        return res;
    }

    /** The rooms areas' rooms on air: lives, and voice rooms with someone in. */
    List<Room> onAir(State st) {
        List<Room> all = new ArrayList<>();
        for (RoomsArea.Room x : st.rooms.rooms.values()) {
            if (!x.live || !"LIVE".equals(x.type)) continue;
            boolean pk = st.rooms.pk != null && st.rooms.pk.matches.stream().anyMatch(m ->
                    "RUNNING".equals(m.status) && (x.id.equals(m.a) || x.id.equals(m.b)));
            all.add(card(x.id, x.ownerId, "LIVE", x.name, x.coverUrl, x.members.size(), pk));
        }
        for (VoiceArea.Room x : st.voice.rooms.values()) {
            if (!x.online.isEmpty()) all.add(card(x.id, x.owner, "VOICE", x.name, x.cover, x.online.size(), x.pkEndsAt > 0));
        }
        return all;
    }

    private static Room card(String id, String owner, String kind, String name, String cover, int online, boolean inPk) {
        Room r = new Room();
        r.id = id;
        r.owner = owner;
        r.kind = kind;
        r.name = name;
        r.coverUrl = cover;
        r.online = online;
        r.inPk = inPk;
        return r;
    }

    /**
     * Diamonds gifted (seeded, and sent through the gifts area), summed by sender (gifters) or by
     * receiver (hosts), largest first.
     */
    List<Map.Entry<String, Long>> ranked(State st, boolean bySender) {
        Map<String, Long> sums = new LinkedHashMap<>();
        for (Gift g : gifts) sums.merge(bySender ? g.from : g.to, g.diamonds, Long::sum);
        for (GiftsArea.Sent g : st.gifts.sent) sums.merge(bySender ? g.from : g.to, g.diamonds, Long::sum);
        return sums.entrySet().stream().filter(e -> st.user(e.getKey()) != null)
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()).collect(Collectors.toList());
    }

    /** Diamonds its hosts received. */
    long earned(Agency a) {
        return gifts.stream().filter(g -> a.hosts.contains(g.to)).mapToLong(g -> g.diamonds).sum();
    }

    List<Agency> rankedAgencies() {
        return agencies.stream().sorted(Comparator.comparingLong((Agency a) -> -earned(a))).collect(Collectors.toList());
    }

    /** SliderModels.Response: the banners, the agencies by earnings and the top gifters. */
    Object sliders(State st) {
        JsonArray banner = new JsonArray();
        for (Banner x : banners) {
            JsonObject o = new JsonObject();
            o.addProperty("imageUrl", st.baseUrl + "art/banners/" + x.id + ".svg");
            o.addProperty("link", x.link);
            banner.add(o);
        }
        JsonArray agency = new JsonArray();
        for (Agency a : rankedAgencies()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", a.name);
            o.addProperty("code", a.code);
            o.addProperty("hosts", a.hosts.size());
            o.addProperty("rank", agency.size() + 1);
            o.addProperty("avatarUrl", st.user(a.owner).avatarUrl);
            o.addProperty("earned", String.valueOf(earned(a)));
            o.addProperty("diamonds", String.valueOf(a.hosts.stream().mapToLong(h -> st.user(h).wallet("DIAMOND")).sum()));
            agency.add(o);
        }
        JsonArray users = new JsonArray();
        for (Map.Entry<String, Long> e : ranked(st, true)) {
            State.User u = st.user(e.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("name", u.name);
            o.addProperty("displayId", u.shortId);
            o.addProperty("diamonds", String.valueOf(e.getValue()));
            o.addProperty("rank", users.size() + 1);
            o.addProperty("avatarUrl", u.avatarUrl);
            users.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("banners", group("banners", banner));
        out.add("agencies", group("agencies", agency));
        out.add("topUsers", group("topUsers", users));
        return out;
    }

    JsonObject group(String name, JsonArray items) {
        JsonObject g = sliders.getAsJsonObject(name).deepCopy();
        g.add("items", items);
        return g;
    }

    /** A banner's picture: its colour and title. */
    Object bannerArt(String file) {
        for (Banner x : banners) {
            if (!file.equals(x.id + ".svg")) continue;
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"320\" height=\"120\" viewBox=\"0 0 320 120\">"
                    + "<rect width=\"320\" height=\"120\" rx=\"12\" fill=\"" + x.color + "\"/>"
                    + "<text x=\"20\" y=\"70\" font-size=\"28\" fill=\"#FFFFFF\">" + x.title + "</text></svg>";
            return new Reply(200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
        }
        throw new Fail(404, "NOT_FOUND", "No such banner");
    }

    /** Online people but the caller: hosting an open room, or active in the last minutes; q filters names. */
    Object online(State st, Req r) {
        String q = r.query("q") == null ? "" : r.query("q").toLowerCase(Locale.ROOT);
        int page = Math.max(1, intQuery(r, "page", 1));
        long now = System.currentTimeMillis();
        List<JsonObject> rows = new ArrayList<>();
        for (State.User u : st.users.values()) {
            Room live = onAir(st).stream().filter(x -> x.owner.equals(u.id)).findFirst().orElse(null);
            if (u.id.equals(r.user.id) || u.disabled() || (live == null && now - u.lastActiveAt > ONLINE_MS)) continue;
            if (u.name == null || !u.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("name", u.name);
            o.addProperty("shortId", u.shortId);
            o.addProperty("avatarUrl", u.avatarUrl);
            o.addProperty("country", u.country);
            o.addProperty("gender", u.gender);
            o.addProperty("verified", u.verified);
            o.addProperty("isFollowing", SocialArea.has(st.social.follows, r.user.id, u.id));
            o.addProperty("liveRoomId", live == null ? null : live.id);
            o.addProperty("liveRoomKind", live == null ? null : live.kind);
            o.addProperty("diamonds", String.valueOf(u.wallet("DIAMOND")));
            o.addProperty("isOnline", true);
            rows.add(o);
        }
        JsonArray users = new JsonArray();
        rows.stream().skip((long) (page - 1) * PEOPLE_PAGE).limit(PEOPLE_PAGE).forEach(users::add);
        JsonObject out = AuthArea.ok(null);
        out.add("users", users);
        out.addProperty("total", rows.size());
        out.addProperty("page", page);
        return out;
    }

    /** ApiModels.User list: names containing q, or the user whose id or short id is q. */
    static Object search(State st, Req r) {
        String q = r.query("q") == null ? "" : r.query("q").trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (State.User u : st.users.values()) {
            if (q.isEmpty() || u.disabled()) continue;
            if (!q.equals(u.id) && !q.equals(u.shortId) && (u.name == null || !u.name.toLowerCase(Locale.ROOT).contains(q))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("name", u.name);
            o.addProperty("avatarUrl", u.avatarUrl);
            o.addProperty("bio", u.bio);
            o.addProperty("country", u.country);
            o.addProperty("gender", u.gender);
            o.addProperty("role", u.role);
            o.addProperty("verified", u.verified);
            o.addProperty("createdAt", AuthArea.iso(u.createdAt));
            out.add(o);
        }
        return out;
    }

    /** The caller's notifications, newest first, one page. */
    Object notifications(Req r) {
        int page = Math.max(1, intQuery(r, "page", 1));
        int limit = Math.max(1, intQuery(r, "limit", 20));
        List<Notice> mine = notices.stream().filter(n -> n.user.equals(r.user.id))
                .sorted(Comparator.comparing((Notice n) -> n.at).reversed()).collect(Collectors.toList());
        JsonArray list = new JsonArray();
        mine.stream().skip((long) (page - 1) * limit).limit(limit).forEach(n -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id);
            o.addProperty("type", n.type);
            o.addProperty("title", n.title);
            o.addProperty("body", n.body);
            o.addProperty("isRead", n.read);
            o.addProperty("createdAt", n.at);
            list.add(o);
        });
        JsonObject out = AuthArea.ok(null);
        out.addProperty("page", page);
        out.addProperty("total", mine.size());
        out.add("notifications", list);
        return out;
    }

    static int intQuery(Req r, String name, int fallback) {
        String v = r.query(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }
}
