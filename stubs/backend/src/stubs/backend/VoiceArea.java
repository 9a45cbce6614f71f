/*
 * Stand-in for the app's backend, voice (party) room area: the voice rooms (seeded from
 * data/voice.json) with their seats, online members, admins, followers, the gifts given in them,
 * seat requests and invitations, passwords and locks, team PK points, and what the rooms read
 * (creator levels, seat plans, mic-seat packs, room locks, tags, the decorations worn, which are
 * the store's). The rules live here and every path of the room goes through them: this class
 * serves the legacy "voice_room/*.php" paths and their neighbours of network.room.ApiService,
 * VoiceRoomsArea the voice rooms' "rooms/..." paths of network.RoomApi, VoiceCatalogArea the gift,
 * emoji and user look-ups. Users and wallets are read
 * from State; room blocks from BlocksArea.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class VoiceArea {

    public static final class Seat {
        public int index;
        /** Null for an empty seat. */
        public String user;
        public boolean locked, muted, selfMuted;
    }

    /** A gift given in a room: who to whom, its worth in diamonds, when. */
    public static final class Given {
        public String from, to;
        public long amount, at;
    }

    /** A seat request (REQUEST, asked by user) or invitation (INVITE, sent to user). */
    public static final class Request {
        public String id, type, user;
    }

    public static final class Room {
        public String id, owner, name, cover, announcement, tag, provider, password;
        public boolean locked;
        public int seatCount;
        public List<String> admins = new ArrayList<>(), followers = new ArrayList<>();
        public final List<Seat> seats = new ArrayList<>();
        public final List<String> online = new ArrayList<>();
        /** Everyone who ever came in. */
        public final Set<String> viewers = new LinkedHashSet<>();
        public final List<Given> given = new ArrayList<>();
        public final List<Request> requests = new ArrayList<>();
        /** Team PK: running while pkEndsAt is set; points of the left (red) and right (blue) seats. */
        public long pkEndsAt, pkRed, pkBlue;

        public Seat seatOf(String user) {
            for (Seat s : seats) if (user.equals(s.user)) return s;
            return null;
        }

        public boolean moderator(String user) { return owner.equals(user) || admins.contains(user); }

        /** Diamonds the user received in this room. */
        public long income(String user) {
            long n = 0;
            for (Given g : given) if (g.to.equals(user)) n += g.amount;
            return n;
        }

        public long total() {
            long n = 0;
            for (Given g : given) n += g.amount;
            return n;
        }

        void grow(int count) {
            seatCount = count;
            while (seats.size() < count) {
                Seat s = new Seat();
                s.index = seats.size();
                seats.add(s);
            }
        }
    }

    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Integer> levels = new HashMap<>();
    /** Owned room locks: user → until (ms). */
    public final Map<String, Long> roomLocks = new HashMap<>();
    final JsonObject seed;
    final State st;
    private int nextRequest = 1;

    private VoiceArea(State st, JsonObject seed) {
        this.st = st;
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            Room r = Backend.GSON.fromJson(e, Room.class);
            r.grow(r.seatCount);
            rooms.put(r.id, r);
            for (String user : new ArrayList<>(r.online)) enter(r, user, null);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("levels").entrySet()) {
            levels.put(e.getKey(), e.getValue().getAsInt());
        }
    }

    static void register(Backend b) {
        State st = b.state();
        VoiceArea v = new VoiceArea(st, State.data("voice"));
        st.voice = v;
        VoiceRoomsArea.register(b, v);
        VoiceCatalogArea.register(b, v);
        b.api("POST", "voice_room/get_details.php", Access.USER, r -> v.reply(v.room(r.query("room_id")), r.user, null));
        b.api("POST", "voice_room/leave.php", Access.USER, r -> {
            Room room = v.room(r.query("room_id"));
            v.leave(room, r.user.id);
            return v.reply(room, r.user, "Left the room");
        });
        b.api("POST", "voice_room/take_seat.php", Access.USER, r -> {
            Room room = v.room(r);
            v.take(room, r.user.id, r.json().get("seat_index").getAsInt());
            return v.reply(room, r.user, "Seat taken");
        });
        b.api("POST", "voice_room/leave_seat.php", Access.USER, r -> {
            Room room = v.room(r);
            v.leaveSeat(room, r.user.id);
            return v.reply(room, r.user, "Seat left");
        });
        b.api("POST", "voice_room/toggle_mute_seat.php", Access.USER, r -> {
            Room room = v.room(r);
            Seat s = v.seat(room, r.json().get("seat_index").getAsInt());
            if (s.user == null) throw new Fail(400, "SEAT_EMPTY", "Nobody is on this seat");
            if (s.user.equals(r.user.id)) v.selfMute(room, r.user.id, !s.selfMuted);
            else v.mute(room, r.user.id, s.index, !s.muted);
            return v.reply(room, r.user, s.muted || s.selfMuted ? "Seat muted" : "Seat unmuted");
        });
        b.api("POST", "voice_room/toggle_lock_seat.php", Access.USER, r -> {
            Room room = v.room(r);
            Seat s = v.seat(room, r.json().get("seat_index").getAsInt());
            v.lock(room, r.user.id, s.index, !s.locked);
            return v.reply(room, r.user, s.locked ? "Seat locked" : "Seat unlocked");
        });
        b.api("POST", "voice_room/update.php", Access.USER, r -> v.update(r));
        b.api("POST", "voice_room/purchase_mic_count.php", Access.USER, r -> {
            Room room = v.room(r);
            v.buyMics(room, r.user, Integer.parseInt(AuthArea.str(r.json(), "total_mics", "0")));
            return v.reply(room, r.user, room.seatCount + " mic seats open");
        });
        b.api("GET", "voice_room/get_mic_configs.php", Access.USER, r -> v.micConfigs(v.room(r.query("room_id"))));
        b.api("GET", "voice_room/get_admins.php", Access.USER, r -> {
            JsonArray out = new JsonArray();
            for (String id : v.room(r.query("room_id")).admins) out.add(VoiceCatalogArea.userItem(st, st.user(id)));
            return list(out);
        });
        b.api("POST", "voice_room/add_admin.php", Access.USER, r -> {
            v.setAdmin(v.room(r), r.user.id, AuthArea.str(r.json(), "user_id", ""), true);
            return AuthArea.ok("Admin added");
        });
        b.api("POST", "voice_room/remove_admin.php", Access.USER, r -> {
            v.setAdmin(v.room(r), r.user.id, AuthArea.str(r.json(), "user_id", ""), false);
            return AuthArea.ok("Admin removed");
        });
        b.api("POST", "voice_room/get_contribution_ranking.php", Access.USER, r -> v.ranking(r));
        b.api("POST", "voice_room/pk_start.php", Access.USER, r -> {
            Room room = v.room(r);
            v.owner(room, r.user.id);
            if (room.pkEndsAt > 0) throw new Fail(409, "PK_RUNNING", "A team PK is already running");
            int minutes = r.json().has("duration") ? r.json().get("duration").getAsInt() : 5;
            room.pkEndsAt = System.currentTimeMillis() + minutes * 60_000L;
            room.pkRed = 0;
            room.pkBlue = 0;
            return v.reply(room, r.user, "Team PK started");
        });
        b.api("POST", "voice_room/pk_end.php", Access.USER, r -> {
            Room room = v.room(r);
            v.owner(room, r.user.id);
            if (room.pkEndsAt == 0) throw new Fail(409, "NO_PK", "No team PK is running");
            room.pkEndsAt = 0;
            String score = room.pkRed + " : " + room.pkBlue;
            return v.reply(room, r.user, room.pkRed == room.pkBlue ? "Draw " + score
                    : (room.pkRed > room.pkBlue ? "Red team wins " : "Blue team wins ") + score);
        });
        b.api("POST", "voice_room_follows/toggle.php", Access.USER, r -> {
            Room room = v.room(r);
            boolean now = !room.followers.remove(r.user.id);
            if (now) room.followers.add(r.user.id);
            return AuthArea.ok(now ? "Room followed" : "Room unfollowed");
        });
        b.api("GET", "tags/get_active_tags.php", Access.USER, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : v.seed.getAsJsonArray("tags")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("status").getAsInt() == 1 && t.get("category").getAsString().equals(r.query("category"))) {
                    out.add(t);
                }
            }
            return list(out);
        });
        b.api("GET", "room_lock/list.php", Access.USER, r -> list(v.seed.getAsJsonArray("roomLocks")));
        b.api("GET", "room_lock/my_lock.php", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.addProperty("has_lock", v.hasLock(r.user.id));
            return out;
        });
        b.api("POST", "room_lock/purchase.php", Access.USER, r -> v.buyLock(r));
    }

    // ─── rules ────────────────────────────────────────────────────────────────

    public Room room(String id) {
        Room r = rooms.get(id);
        if (r == null) throw new Fail(404, "ROOM_NOT_FOUND", "Room not found");
        return r;
    }

    Room room(Req r) { return room(AuthArea.str(r.json(), "room_id", "")); }

    public Room roomOf(String owner) {
        for (Room r : rooms.values()) if (r.owner.equals(owner)) return r;
        return null;
    }

    /** A new room of the user with the seat count of a plan their level reaches, or theirs again. */
    public Room create(State.User u, String name, int seatCount, String cover) {
        int need = -1;
        for (JsonElement e : seed.getAsJsonArray("seatPlans")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("seatCount").getAsInt() == seatCount) need = p.get("minLevel").getAsInt();
        }
        if (need < 0) throw new Fail(400, "BAD_SEAT_PLAN", "No plan has " + seatCount + " seats");
        if (level(u.id) < need) {
            throw new Fail(403, "LEVEL_TOO_LOW", "Level " + need + " is needed for " + seatCount + " seats");
        }
        Room r = roomOf(u.id);
        if (r == null) {
            r = new Room();
            r.id = "v" + u.shortId;
            r.owner = u.id;
            r.provider = seed.getAsJsonObject("rtc").get("defaultProvider").getAsString();
            rooms.put(r.id, r);
        }
        r.name = name;
        r.cover = cover;
        r.grow(Math.max(seatCount, r.seatCount));
        return r;
    }

    public int level(String user) { return levels.getOrDefault(user, 0); }

    /** Comes in: with the password of a locked room, unless blocked there; the owner sits on seat 1. */
    public void enter(Room r, String user, String code) {
        if (r.locked && !r.moderator(user) && !r.password.equals(code)) {
            throw new Fail(403, code == null ? "ROOM_LOCKED" : "WRONG_PASSWORD",
                    code == null ? "This room is locked" : "Wrong room password");
        }
        if (st.blocks != null) {
            for (BlocksArea.Block x : st.blocks.rooms) {
                if (x.user.equals(user) && x.by.equals(r.owner) && r.id.equals(x.roomId)) {
                    throw new Fail(403, "BLOCKED", "You are blocked from this room");
                }
            }
        }
        if (!r.online.contains(user)) r.online.add(user);
        r.viewers.add(user);
        Seat host = r.seats.get(0);
        if (r.owner.equals(user) && r.seatOf(user) == null && host.user == null) host.user = user;
    }

    public void leave(Room r, String user) {
        r.online.remove(user);
        leaveSeat(r, user);
        r.requests.removeIf(q -> q.user.equals(user));
    }

    Seat seat(Room r, int index) {
        if (index < 0 || index >= r.seatCount) throw new Fail(400, "NO_SUCH_SEAT", "No such seat");
        return r.seats.get(index);
    }

    /** Sits the user on an empty, unlocked seat (moving from their own); the user must be in the room. */
    public Seat take(Room r, String user, int index) {
        Seat s = seat(r, index);
        if (!r.online.contains(user)) throw new Fail(403, "NOT_IN_ROOM", "Join the room first");
        if (user.equals(s.user)) return s;
        if (s.locked) throw new Fail(403, "SEAT_LOCKED", "This seat is locked");
        if (s.user != null) throw new Fail(409, "SEAT_TAKEN", "This seat is taken");
        leaveSeat(r, user);
        s.user = user;
        s.muted = false;
        s.selfMuted = false;
        r.requests.removeIf(q -> q.user.equals(user));
        return s;
    }

    Seat freeSeat(Room r) {
        for (Seat s : r.seats) if (s.user == null && !s.locked) return s;
        throw new Fail(409, "NO_FREE_SEAT", "No free seat");
    }

    public void leaveSeat(Room r, String user) {
        Seat s = r.seatOf(user);
        if (s != null) s.user = null;
    }

    /** Only the host or an admin locks a seat, and only an empty one. */
    public void lock(Room r, String caller, int index, boolean locked) {
        Seat s = seat(r, index);
        moderator(r, caller);
        if (locked && s.user != null) throw new Fail(409, "SEAT_TAKEN", "Only an empty seat can be locked");
        s.locked = locked;
    }

    /** The host or an admin mutes someone's seat; the user can't unmute it. */
    public void mute(Room r, String caller, int index, boolean muted) {
        Seat s = seat(r, index);
        moderator(r, caller);
        if (s.user == null) throw new Fail(400, "SEAT_EMPTY", "Nobody is on this seat");
        s.muted = muted;
    }

    public void selfMute(Room r, String user, boolean muted) {
        Seat s = r.seatOf(user);
        if (s == null) throw new Fail(400, "NOT_SEATED", "You are not on a seat");
        if (!muted && s.muted) throw new Fail(403, "MUTED_BY_HOST", "The host muted your seat");
        s.selfMuted = muted;
    }

    public void kick(Room r, String caller, int index) {
        Seat s = seat(r, index);
        moderator(r, caller);
        if (r.owner.equals(s.user)) throw new Fail(403, "NOT_ALLOWED", "The host can't be removed");
        s.user = null;
    }

    void moderator(Room r, String caller) {
        if (!r.moderator(caller)) throw new Fail(403, "NOT_ALLOWED", "Only the host or an admin can do that");
    }

    void owner(Room r, String caller) {
        if (!r.owner.equals(caller)) throw new Fail(403, "NOT_ALLOWED", "Only the host can do that");
    }

    public void setAdmin(Room r, String caller, String user, boolean admin) {
        owner(r, caller);
        if (st.user(user) == null) throw new Fail(404, "USER_NOT_FOUND", "User not found");
        if (user.equals(r.owner)) throw new Fail(400, "IS_OWNER", "The host is already in charge");
        r.admins.remove(user);
        if (admin) r.admins.add(user);
    }

    /** Opens more mic seats: the pack of that size, paid from the host's diamonds. */
    void buyMics(Room r, State.User u, int count) {
        owner(r, u.id);
        JsonObject pack = null;
        for (JsonElement e : seed.getAsJsonArray("micConfigs")) {
            if (e.getAsJsonObject().get("mic_count").getAsInt() == count) pack = e.getAsJsonObject();
        }
        if (pack == null) throw new Fail(400, "NO_SUCH_PACK", "No pack has " + count + " seats");
        if (count <= r.seatCount) throw new Fail(409, "ALREADY_OPEN", count + " seats are already open");
        pay(u, pack.get("diamond_price").getAsLong());
        r.grow(count);
    }

    JsonObject micConfigs(Room r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("micConfigs")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("is_free", c.get("diamond_price").getAsInt() == 0 ? 1 : 0);
            c.addProperty("is_unlocked", c.get("mic_count").getAsInt() <= r.seatCount ? 1 : 0);
            out.add(c);
        }
        return list(out);
    }

    void pay(State.User u, long price) {
        if (u.wallet("DIAMOND") < price) throw new Fail(400, "INSUFFICIENT_DIAMONDS", "Not enough diamonds");
        u.wallets.put("DIAMOND", u.wallet("DIAMOND") - price);
    }

    /** An invitation to a seat from the host or an admin, to someone in the room and not seated. */
    public Request invite(Room r, String caller, String user) {
        moderator(r, caller);
        if (!r.online.contains(user)) throw new Fail(404, "NOT_IN_ROOM", "That user is not in the room");
        if (r.seatOf(user) != null) throw new Fail(409, "SEATED", "That user is already on a seat");
        return ask(r, "INVITE", user);
    }

    Request ask(Room r, String type, String user) {
        r.requests.removeIf(q -> q.user.equals(user));
        Request q = new Request();
        q.id = "rq" + nextRequest++;
        q.type = type;
        q.user = user;
        r.requests.add(q);
        return q;
    }

    Request request(Room r, String id) {
        for (Request q : r.requests) if (q.id.equals(id)) return q;
        throw new Fail(404, "NO_REQUEST", "That request is gone");
    }

    /** The invited user accepts (sits on the first free seat) or declines. */
    public Seat respond(Room r, String user, String id, boolean accept) {
        Request q = request(r, id);
        if (!q.user.equals(user) || !"INVITE".equals(q.type)) throw new Fail(403, "NOT_YOURS", "Not your invitation");
        r.requests.remove(q);
        return accept ? take(r, user, freeSeat(r).index) : null;
    }

    boolean hasLock(String user) { return roomLocks.getOrDefault(user, 0L) > System.currentTimeMillis(); }

    Object buyLock(Req r) {
        JsonObject lock = null;
        for (JsonElement e : seed.getAsJsonArray("roomLocks")) {
            if (e.getAsJsonObject().get("id").getAsInt() == r.json().get("room_lock_id").getAsInt()) {
                lock = e.getAsJsonObject();
            }
        }
        if (lock == null) throw new Fail(404, "NO_SUCH_LOCK", "No such room lock");
        if (hasLock(r.user.id)) throw new Fail(409, "ALREADY_OWNED", "You already own an active room lock");
        pay(r.user, Long.parseLong(lock.get("price").getAsString()));
        roomLocks.put(r.user.id, System.currentTimeMillis() + lock.get("days").getAsLong() * 86_400_000L);
        return AuthArea.ok("Room lock bought");
    }

    /** Locking needs an owned room lock and a password; unlocking is always allowed. */
    public void lockRoom(Room r, String caller, boolean locked) {
        owner(r, caller);
        if (locked && !hasLock(caller)) throw new Fail(403, "NO_ROOM_LOCK", "Buy a room lock first");
        if (locked && (r.password == null || r.password.isEmpty())) {
            throw new Fail(400, "NO_PASSWORD", "Set a room password first");
        }
        r.locked = locked;
    }

    /** VoiceRoomRequest: the host or an admin changes the fields it carries. */
    Object update(Req q) {
        JsonObject body = q.json();
        Room r = room(q);
        moderator(r, q.user.id);
        r.name = AuthArea.str(body, "room_name", r.name);
        r.announcement = AuthArea.str(body, "announcement", r.announcement);
        r.tag = AuthArea.str(body, "room_tag", r.tag);
        r.cover = AuthArea.str(body, "room_image", r.cover);
        if (body.has("room_password")) {
            owner(r, q.user.id);
            r.password = AuthArea.str(body, "room_password", null);
        }
        return reply(r, q.user, "Room updated");
    }

    /** Who gave the most in the room today, this week or this month. */
    Object ranking(Req q) {
        Room r = room(q);
        String type = AuthArea.str(q.json(), "type", "today");
        long days = "monthly".equals(type) ? 30 : "weekly".equals(type) ? 7 : 1;
        long since = System.currentTimeMillis() - days * 86_400_000L;
        Map<String, Long> sent = new LinkedHashMap<>();
        for (Given g : r.given) if (g.at >= since) sent.merge(g.from, g.amount, Long::sum);
        JsonArray out = new JsonArray();
        sent.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).forEach(e -> {
            State.User u = st.user(e.getKey());
            JsonObject row = new JsonObject();
            row.addProperty("user_id", u.id);
            row.addProperty("name", u.name);
            row.addProperty("profile_pic", u.avatarUrl);
            row.addProperty("gender", u.gender);
            row.addProperty("country", u.country);
            row.addProperty("total_sent", e.getValue());
            row.addProperty("level", level(u.id));
            row.addProperty("active_frame", decoration(u.id, "frame"));
            out.add(row);
        });
        JsonObject res = AuthArea.ok(null);
        res.add("ranking", out);
        return res;
    }

    /** A gift given in the room: it counts for the ranking, the seats and a running team PK. */
    void given(Room r, String from, String to, long amount) {
        Given g = new Given();
        g.from = from;
        g.to = to;
        g.amount = amount;
        g.at = System.currentTimeMillis();
        r.given.add(g);
        Seat s = r.seatOf(to);
        if (r.pkEndsAt > 0 && s != null) {
            if (s.index < r.seatCount / 2) r.pkRed += amount;
            else r.pkBlue += amount;
        }
    }

    /** The asset (under uploads/) of the frame or vehicles the user wears, as the store says, or null. */
    String decoration(String user, String kind) {
        StoreState.Owned worn = st.store.worn(user).get("frame".equals(kind) ? "FRAME" : "VEHICLE");
        return worn == null ? null : st.store.items.get(worn.itemId).asset;
    }

    // ─── media credentials ────────────────────────────────────────────────────

    public static int uid(State.User u) { return Integer.parseInt(u.shortId); }

    /** RoomModels.AgoraInfo for the user in the room: a LiveKit JWT (CalbeTro) or an opaque Agora token. */
    public JsonObject agora(Room r, State.User u) {
        JsonObject rtc = seed.getAsJsonObject("rtc");
        String channel = "voice_" + r.id;
        boolean calbeTro = "CALBETRO".equals(r.provider);
        boolean seated = r.seatOf(u.id) != null;
        JsonObject a = new JsonObject();
        a.addProperty("appId", rtc.get("appId").getAsString());
        a.addProperty("channelName", channel);
        a.addProperty("uid", uid(u));
        a.addProperty("identity", String.valueOf(uid(u)));
        a.addProperty("provider", r.provider);
        // On CalbeTro everyone may publish and the mic gate decides; on Agora only the seated.
        a.addProperty("role", calbeTro || seated ? "publisher" : "audience");
        a.addProperty("wsUrl", st.baseUrl.replaceFirst("^http", "ws") + "rtc");
        long exp = System.currentTimeMillis() / 1000 + rtc.get("tokenTtlSeconds").getAsLong();
        a.addProperty("token", calbeTro ? jwt(String.valueOf(uid(u)), u.name, channel, exp)
                : "agora." + channel + "." + uid(u) + "." + st.randomHex(8));
        return a;
    }

    String jwt(String identity, String name, String room, long exp) {
        JsonObject video = new JsonObject();
        video.addProperty("room", room);
        video.addProperty("roomJoin", true);
        video.addProperty("canPublish", true);
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", identity);
        claims.addProperty("name", name);
        claims.addProperty("metadata", "");
        claims.addProperty("exp", exp);
        claims.add("video", video);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64.encodeToString(Backend.hmacHex(st.hmacKey, body).getBytes(StandardCharsets.UTF_8));
    }

    // ─── the legacy room shape ────────────────────────────────────────────────

    /** VoiceRoomResponse: the room as the user sees it. */
    JsonObject reply(Room r, State.User u, String message) {
        JsonObject out = AuthArea.ok(message);
        out.add("data", details(r, u));
        return out;
    }

    JsonObject details(Room r, State.User u) {
        State.User owner = st.user(r.owner);
        JsonObject a = agora(r, u);
        JsonObject d = new JsonObject();
        d.addProperty("id", r.id);
        d.addProperty("room_id", r.id);
        d.addProperty("user_id", r.owner);
        d.addProperty("room_name", r.name);
        d.addProperty("room_type", "VOICE");
        d.addProperty("total_mics", String.valueOf(r.seatCount));
        d.addProperty("online_count", String.valueOf(r.online.size()));
        d.addProperty("total_joined_count", String.valueOf(r.viewers.size()));
        d.addProperty("agora_channel", a.get("channelName").getAsString());
        d.addProperty("agora_app_id", a.get("appId").getAsString());
        d.addProperty("agora_token", a.get("token").getAsString());
        d.addProperty("agora_uid", String.valueOf(uid(u)));
        d.addProperty("agora_provider", r.provider);
        d.addProperty("agora_ws_url", a.get("wsUrl").getAsString());
        d.addProperty("owner_agora_uid", String.valueOf(uid(owner)));
        d.addProperty("room_image", r.cover);
        d.addProperty("room_image_full_url", r.cover);
        d.addProperty("room_locked", r.locked ? "1" : "0");
        d.addProperty("announcement", r.announcement);
        d.addProperty("room_level", String.valueOf(level(r.owner)));
        d.addProperty("room_contribution", r.total());
        d.addProperty("room_followers_count", r.followers.size());
        d.addProperty("is_room_followed", r.followers.contains(u.id));
        d.addProperty("im_host", r.owner.equals(u.id));
        d.addProperty("im_admin", r.admins.contains(u.id));
        d.addProperty("host_gift_total", r.income(r.owner));
        d.addProperty("room_tag", r.tag);
        JsonArray online = new JsonArray();
        for (String id : r.online) {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", id);
            o.addProperty("profile_img", st.user(id).avatarUrl);
            online.add(o);
        }
        d.add("online_users_avatars", online);
        JsonArray seats = new JsonArray();
        for (Seat s : r.seats) {
            JsonObject o = new JsonObject();
            o.addProperty("seat_index", s.index);
            o.addProperty("is_locked", s.locked ? 1 : 0);
            o.addProperty("is_muted", s.muted || s.selfMuted ? 1 : 0);
            if (s.user != null) {
                State.User su = st.user(s.user);
                o.addProperty("user_id", su.id);
                o.addProperty("user_name", su.name);
                o.addProperty("profile_img", su.avatarUrl);
                o.addProperty("profile_img_full_url", su.avatarUrl);
                o.addProperty("agora_uid", uid(su));
                o.addProperty("seat_gift_total", r.income(su.id));
            }
            seats.add(o);
        }
        d.add("seats", seats);
        return d;
    }

    static JsonObject list(JsonArray data) {
        JsonObject out = AuthArea.ok(null);
        out.add("data", data);
        return out;
    }
}
