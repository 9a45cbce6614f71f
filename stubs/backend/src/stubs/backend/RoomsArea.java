/*
 * Stand-in for the app's backend, rooms area (the rooms/... paths of network.RoomApi): rooms going
 * live and ending, joins with a password while locked, members with heartbeats (online count,
 * views, diamonds), seats and their states, seat requests and invitations, admins, kicks and room
 * blocks (kept in BlocksArea), the global gift ticker, and per-room media credentials: a LiveKit
 * JWT (claims sub, name, metadata, exp, video.room, video.canPublish) for the CALBETRO provider,
 * an opaque token plus RTM credentials for AGORA. Seeded from data/rooms.json; users from State.
 * Voice rooms (their creation, and the paths of a room VoiceArea holds) pass to the voice area.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class RoomsArea {

    public static final class Room {
        public String id, type, ownerId, name, coverUrl, liveMode = "VIDEO", provider;
        public boolean live, locked;
        /** The password while locked: the owner's room lock code. */
        public String code;
        public final List<Seat> seats = new ArrayList<>();
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final Set<String> admins = new LinkedHashSet<>();
        public final List<Request> requests = new ArrayList<>();
        /** Who came in this session (total views), and who was put out of it. */
        public final Set<String> viewers = new LinkedHashSet<>(), kicked = new HashSet<>();
        /** Diamonds received and sent in this session, by user id. */
        public final Map<String, Long> earned = new HashMap<>(), sent = new HashMap<>();
        public long diamonds;
        public final List<JsonObject> debugFlags = new ArrayList<>();
    }

    public static final class Seat {
        public int index;
        public String userId;
        public boolean locked, muted, selfMuted, videoOn;
    }

    public static final class Member {
        public String userId;
        public boolean hidden;
        public long lastBeat, tokenExpiresAt;
    }

    /** A seat request (REQUEST, by the user) or an invitation (INVITE, to the user). */
    public static final class Request {
        public String id, type, userId, mediaType;
        public Integer seatIndex;
    }

    public static final class TickerEvent {
        public long id, diamonds;
        public String roomId, sender, receiver;
    }

    public final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Each owner's room lock code (a bought room lock). */
    public final Map<String, String> roomLocks = new HashMap<>();
    /** Each user's entry effect: {url, type}. */
    public final Map<String, JsonObject> vehicles = new HashMap<>();
    public final List<TickerEvent> ticker = new ArrayList<>();
    public String provider, appId;
    public int liveSeats;
    public long tokenTtlSec, beatTimeoutMs;
    /** Set by PkArea. */
    public PkArea pk;

    private final State st;
    private long next = 1;

    private RoomsArea(State st) {
        this.st = st;
    }

    static void register(Backend b) {
        State st = b.state();
        RoomsArea a = new RoomsArea(st);
        JsonObject seed = State.data("rooms");
        a.provider = seed.get("provider").getAsString();
        a.appId = seed.get("appId").getAsString();
        a.liveSeats = seed.get("liveSeats").getAsInt();
        a.tokenTtlSec = seed.get("tokenTtlSec").getAsLong();
        a.beatTimeoutMs = seed.get("beatTimeoutSec").getAsLong() * 1000;
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("roomLocks").entrySet()) {
            a.roomLocks.put(e.getKey(), e.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("vehicles").entrySet()) {
            a.vehicles.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            JsonObject o = e.getAsJsonObject();
            Room r = a.open(st.user(o.get("ownerId").getAsString()), o.get("type").getAsString(),
                    o.get("name").getAsString(), 0);
            if (!o.get("live").getAsBoolean()) a.end(r);
        }
        st.rooms = a;
        b.api("POST", "rooms", Access.USER, r -> {
            JsonObject body = r.json();
            if ("VOICE".equals(AuthArea.str(body, "type", "LIVE"))) throw new Backend.Pass(); // the voice area's
            Room room = a.open(r.user, AuthArea.str(body, "type", "LIVE"), AuthArea.str(body, "name", null),
                    body.has("seatCount") ? body.get("seatCount").getAsInt() : 0);
            room.coverUrl = AuthArea.str(body, "coverUrl", null);
            return a.session(room, r.user);
        });
        b.api("GET", "rooms/gift-ticker", Access.USER, r -> a.ticker(r.query("after")));
        b.api("GET", "rooms/{id}", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.add("seats", a.seats(a.room(r)));
            return out;
        });
        b.api("POST", "rooms/{id}/join", Access.USER, r -> a.join(a.live(r), r.user, AuthArea.str(r.json(), "code", null)));
        b.api("POST", "rooms/{id}/leave", Access.USER, r -> {
            Room room = a.room(r);
            if (r.user.id.equals(room.ownerId)) a.end(room);
            else a.remove(room, r.user.id);
            return AuthArea.ok("Left the room");
        });
        b.api("POST", "rooms/{id}/end", Access.USER, r -> {
            Room room = a.room(r);
            if (!r.user.id.equals(room.ownerId)) a.need(r, room, "canEndRoom");
            a.end(room);
            return AuthArea.ok("The live has ended");
        });
        b.api("POST", "rooms/{id}/heartbeat", Access.USER, r -> a.heartbeat(a.live(r), r.user));
        b.api("POST", "rooms/{id}/renew-token", Access.USER, r -> {
            Room room = a.live(r);
            JsonObject out = AuthArea.ok(null);
            out.add("agora", a.agora(room, r.user));
            return out;
        });
        b.api("POST", "rooms/{id}/reveal", Access.USER, r -> {
            Member m = a.live(r).members.get(r.user.id);
            if (m != null) m.hidden = false;
            return AuthArea.ok("You are seen in the room");
        });
        b.api("POST", "rooms/{id}/lock-room", Access.USER, r -> a.lock(a.live(r), r.user, r.json().get("locked").getAsBoolean()));
        b.api("GET", "rooms/{id}/members", Access.USER, r -> a.members(a.room(r), r));
        b.api("POST", "rooms/{id}/members/kick", Access.USER, r -> {
            Room room = a.live(r);
            a.need(r, room, "canKickBlock");
            a.kick(room, a.target(AuthArea.str(r.json(), "userId", "")).id);
            return AuthArea.ok("Removed from the room");
        });
        b.api("GET", "rooms/{id}/participants", Access.USER, r -> a.participants(a.room(r)));
        b.api("GET", "rooms/{id}/admins", Access.USER, r -> {
            Room room = a.room(r);
            JsonArray list = new JsonArray();
            for (String id : room.admins) list.add(a.member(room, st.user(id)));
            JsonObject out = AuthArea.ok(null);
            out.add("admins", list);
            return out;
        });
        b.api("POST", "rooms/{id}/admins/add", Access.USER, r -> a.setAdmin(r, true));
        b.api("POST", "rooms/{id}/admins/remove", Access.USER, r -> a.setAdmin(r, false));
        b.api("POST", "rooms/blocked/add", Access.USER, r -> a.block(r));
        b.api("POST", "rooms/{id}/seats/join", Access.USER, r -> a.askSeat(a.live(r), r.user, null, r.json()));
        b.api("POST", "rooms/{id}/seats/{index}/take", Access.USER, r -> {
            Room room = a.live(r);
            return a.askSeat(room, r.user, a.seat(room, r).index, r.json());
        });
        b.api("POST", "rooms/{id}/seats/leave", Access.USER, r -> {
            Room room = a.live(r);
            a.free(room, r.user.id);
            return a.seatAnswer(room, r.user, null);
        });
        b.api("POST", "rooms/{id}/seats/self-mute", Access.USER, r -> {
            a.mine(a.live(r), r.user).selfMuted = r.json().get("value").getAsBoolean();
            return AuthArea.ok("Saved");
        });
        b.api("POST", "rooms/{id}/seats/video", Access.USER, r -> {
            a.mine(a.live(r), r.user).videoOn = r.json().get("value").getAsBoolean();
            return AuthArea.ok("Saved");
        });
        b.api("POST", "rooms/{id}/seats/{index}/mute", Access.USER, r -> a.seatAction(r, s -> s.muted = r.json().get("value").getAsBoolean()));
        b.api("POST", "rooms/{id}/seats/{index}/lock", Access.USER, r -> a.seatAction(r, s -> s.locked = r.json().get("value").getAsBoolean()));
        b.api("POST", "rooms/{id}/seats/{index}/kick", Access.USER, r -> a.seatAction(r, s -> {
            if (s.index == 0) throw new Fail(403, "NOT_ALLOWED", "The host can't be removed");
            a.clear(s);
        }));
        b.api("POST", "rooms/{id}/seats/{index}/spotlight", Access.USER, r -> a.seatAction(r, s -> a.spotlight(a.room(r), s)));
        b.api("POST", "rooms/{id}/invite", Access.USER, r -> a.invite(r));
        b.api("POST", "rooms/{id}/invite/{requestId}/respond", Access.USER, r -> a.respond(r));
        b.api("GET", "rooms/{id}/requests", Access.USER, r -> a.requests(a.live(r), r));
        b.api("POST", "rooms/{id}/requests/{requestId}/approve", Access.USER, r -> a.decide(r, true));
        b.api("POST", "rooms/{id}/requests/{requestId}/reject", Access.USER, r -> a.decide(r, false));
        b.api("POST", "rooms/{id}/debug-flag", Access.USER, r -> {
            Room room = a.room(r);
            if (!st.config.get("debugFlagEnabled").getAsBoolean()) {
                throw new Fail(403, "NOT_ALLOWED", "Debug reports are off");
            }
            JsonObject flag = r.json();
            flag.addProperty("userId", r.user.id);
            flag.addProperty("at", AuthArea.iso(System.currentTimeMillis()));
            room.debugFlags.add(flag);
            return AuthArea.ok("Thanks, the room was flagged");
        });
    }

    // ─── rooms ────────────────────────────────────────────────────────────────

    /** The owner's live room (one each), on air with a fresh session and the owner on seat 0. */
    Room open(State.User owner, String type, String name, int seatCount) {
        String id = "live-" + owner.id;
        Room r = rooms.computeIfAbsent(id, k -> new Room());
        r.id = id;
        r.type = type;
        r.ownerId = owner.id;
        r.name = name != null ? name : owner.name + "'s Room";
        if (pk != null) pk.roomEnded(id);
        r.live = true;
        r.locked = false;
        r.code = null;
        r.seats.clear();
        for (int i = 0; i < (seatCount > 0 ? seatCount : liveSeats); i++) {
            Seat s = new Seat();
            s.index = i;
            r.seats.add(s);
        }
        r.members.clear();
        r.requests.clear();
        r.viewers.clear();
        r.kicked.clear();
        r.earned.clear();
        r.sent.clear();
        r.diamonds = 0;
        sit(r, owner.id, r.seats.get(0), "VIDEO");
        enter(r, owner.id, false);
        return r;
    }

    Room room(Req r) {
        Room room = rooms.get(r.param("id"));
        if (room == null && st.voice != null && st.voice.rooms.containsKey(r.param("id"))) throw new Backend.Pass();
        if (room == null) throw new Fail(404, "NOT_FOUND", "No such room");
        return room;
    }

    /** The room, which must be on air. */
    Room live(Req r) {
        Room room = rooms.get(r.param("id"));
        if (room == null && st.voice != null && st.voice.rooms.containsKey(r.param("id"))) throw new Backend.Pass();
        if (room == null || !room.live) throw new Fail(404, "ROOM_ENDED", "This live has ended");
        return room;
    }

    Object join(Room r, State.User u, String code) {
        if (blocked(r, u.id)) throw new Fail(403, "BLOCKED", "You are blocked from this room");
        boolean owner = u.id.equals(r.ownerId);
        if (r.locked && !owner && !r.admins.contains(u.id)) {
            if (code == null) throw new Fail(403, "ROOM_LOCKED", "This room is locked. Enter its password to join.");
            if (!code.equals(r.code)) throw new Fail(403, "WRONG_PASSWORD", "Wrong password");
        }
        r.kicked.remove(u.id);
        if (!r.members.containsKey(u.id)) {
            JsonObject powers = st.monitor.powers.get(u.id);
            enter(r, u.id, !owner && powers != null && powers.entrySet().stream().anyMatch(e -> e.getValue().getAsBoolean()));
        }
        if (!owner) r.viewers.add(u.id);
        return session(r, u);
    }

    void enter(Room r, String userId, boolean hidden) {
        Member m = new Member();
        m.userId = userId;
        m.hidden = hidden;
        m.lastBeat = System.currentTimeMillis();
        r.members.put(userId, m);
    }

    /** Off air: everyone out, seats and requests cleared, a PK with it ended. */
    public void end(Room r) {
        r.live = false;
        r.members.clear();
        r.requests.clear();
        for (Seat s : r.seats) clear(s);
        if (pk != null) pk.roomEnded(r.id);
    }

    /** Out of the room, off any seat, requests dropped. */
    void remove(Room r, String userId) {
        r.members.remove(userId);
        free(r, userId);
        r.requests.removeIf(q -> q.userId.equals(userId));
    }

    /** Put out: the next heartbeat tells them. */
    public void kick(Room r, String userId) {
        if (userId.equals(r.ownerId)) throw new Fail(403, "NOT_ALLOWED", "The host can't be removed");
        remove(r, userId);
        r.kicked.add(userId);
    }

    boolean blocked(Room r, String userId) {
        return st.blocks.rooms.stream().anyMatch(x -> r.id.equals(x.roomId) && x.user.equals(userId));
    }

    Object heartbeat(Room r, State.User u) {
        JsonObject out = AuthArea.ok(null);
        if (r.kicked.contains(u.id)) {
            out.addProperty("kicked", true);
            return out;
        }
        long now = System.currentTimeMillis();
        for (Member m : new ArrayList<>(r.members.values())) {
            if (!m.userId.equals(r.ownerId) && now - m.lastBeat > beatTimeoutMs) remove(r, m.userId);
        }
        Member me = r.members.get(u.id);
        if (me == null) enter(r, u.id, false);
        else me.lastBeat = now;
        out.addProperty("kicked", false);
        out.addProperty("onlineCount", r.members.values().stream().filter(m -> !m.hidden).count());
        out.addProperty("totalViews", r.viewers.size());
        out.addProperty("totalDiamonds", String.valueOf(r.diamonds));
        out.addProperty("ownerDiamonds", String.valueOf(r.earned.getOrDefault(r.ownerId, 0L)));
        out.add("seats", seats(r));
        return out;
    }

    Object lock(Room r, State.User u, boolean locked) {
        if (!u.id.equals(r.ownerId)) throw new Fail(403, "NOT_ALLOWED", "Only the host can lock the room");
        String code = roomLocks.get(r.ownerId);
        if (locked && code == null) throw new Fail(400, "NO_ROOM_LOCK", "Buy a room lock to lock your room");
        r.locked = locked;
        r.code = locked ? code : null;
        return AuthArea.ok(locked ? "Room locked" : "Room unlocked");
    }

    // ─── members, admins, blocks ─────────────────────────────────────────────

    Object members(Room r, Req req) {
        int page = Math.max(1, Integer.parseInt(req.query("page")));
        int limit = Integer.parseInt(req.query("limit"));
        JsonArray list = new JsonArray();
        r.members.values().stream().filter(m -> !m.hidden).skip((long) (page - 1) * limit).limit(limit)
                .forEach(m -> list.add(member(r, st.user(m.userId))));
        JsonObject out = AuthArea.ok(null);
        out.add("members", list);
        return out;
    }

    /** RoomModels.RoomMember: diamonds are what they sent in this session. */
    JsonObject member(Room r, State.User u) {
        JsonObject o = person(u);
        o.addProperty("diamonds", String.valueOf(r.sent.getOrDefault(u.id, 0L)));
        o.addProperty("isOwner", u.id.equals(r.ownerId));
        return o;
    }

    /** The owner, the seat holders and everyone who earned here, with what they earned. */
    Object participants(Room r) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(r.ownerId);
        for (Seat s : r.seats) if (s.userId != null) ids.add(s.userId);
        ids.addAll(r.earned.keySet());
        JsonArray list = new JsonArray();
        for (String id : ids) {
            JsonObject o = person(st.user(id));
            o.addProperty("earned", String.valueOf(r.earned.getOrDefault(id, 0L)));
            list.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("participants", list);
        return out;
    }

    Object setAdmin(Req r, boolean add) {
        Room room = room(r);
        if (!r.user.id.equals(room.ownerId)) need(r, room, "canSetAdmin");
        State.User u = target(AuthArea.str(r.json(), "userId", ""));
        if (u.id.equals(room.ownerId)) throw new Fail(400, "NOT_ALLOWED", "The host is already in charge");
        if (add) room.admins.add(u.id);
        else room.admins.remove(u.id);
        JsonObject out = AuthArea.ok(null);
        out.addProperty("isAdmin", add);
        return out;
    }

    /** KickMemberRequest {userId, roomId}: a block in that room (the owner's), and out of it. */
    Object block(Req r) {
        JsonObject body = r.json();
        State.User u = target(AuthArea.str(body, "userId", ""));
        Room room = rooms.get(AuthArea.str(body, "roomId", ""));
        if (room == null) throw new Fail(404, "NOT_FOUND", "No such room");
        if (!r.user.id.equals(room.ownerId)) need(r, room, "canKickBlock");
        BlocksArea.Block x = new BlocksArea.Block();
        x.id = "rb-" + next++;
        x.by = room.ownerId;
        x.user = u.id;
        x.roomId = room.id;
        x.roomKind = room.type;
        x.at = AuthArea.iso(System.currentTimeMillis());
        st.blocks.rooms.add(x);
        if (room.live) kick(room, u.id);
        JsonObject out = AuthArea.ok(null);
        out.addProperty("isBlocked", true);
        return out;
    }

    // ─── seats ────────────────────────────────────────────────────────────────

    Seat seat(Room r, Req req) {
        int i = Integer.parseInt(req.param("index"));
        if (i < 0 || i >= r.seats.size()) throw new Fail(404, "NOT_FOUND", "No such seat");
        return r.seats.get(i);
    }

    Seat seatOf(Room r, String userId) {
        for (Seat s : r.seats) if (userId.equals(s.userId)) return s;
        return null;
    }

    Seat mine(Room r, State.User u) {
        Seat s = seatOf(r, u.id);
        if (s == null) throw new Fail(409, "NOT_ON_SEAT", "You are not on a seat");
        return s;
    }

    /**
     * Seats/join and seats/{i}/take: the owner and admins sit at once; anyone else asks and waits for
     * the host.
     */
    Object askSeat(Room r, State.User u, Integer index, JsonObject body) {
        if (seatOf(r, u.id) != null) throw new Fail(409, "ON_SEAT", "You are already on a seat");
        String media = AuthArea.str(body, "mediaType", "VIDEO");
        if (index != null) {
            Seat s = r.seats.get(index);
            if (s.locked) throw new Fail(403, "SEAT_LOCKED", "This seat is locked");
            if (s.userId != null) throw new Fail(409, "SEAT_TAKEN", "This seat is taken");
        }
        if (u.id.equals(r.ownerId) || r.admins.contains(u.id)) {
            sit(r, u.id, index != null ? r.seats.get(index) : freeSeat(r), media);
            return seatAnswer(r, u, null);
        }
        request(r, u, index, "REQUEST", media);
        JsonObject out = AuthArea.ok("Request sent. Wait for the host to accept.");
        out.addProperty("pending", true);
        return out;
    }

    /** A seat request by u (replacing their earlier one), for a seat index or any. */
    public Request request(Room r, State.User u, Integer index, String type, String media) {
        r.requests.removeIf(q -> q.userId.equals(u.id));
        Request q = new Request();
        q.id = "sr-" + next++;
        q.type = type;
        q.userId = u.id;
        q.mediaType = media;
        q.seatIndex = index;
        r.requests.add(q);
        return q;
    }

    Seat freeSeat(Room r) {
        for (Seat s : r.seats) if (s.userId == null && !s.locked) return s;
        throw new Fail(409, "NO_FREE_SEAT", "No free seat");
    }

    void sit(Room r, String userId, Seat s, String media) {
        s.userId = userId;
        s.muted = false;
        s.selfMuted = false;
        s.videoOn = "VIDEO".equals(media);
        r.requests.removeIf(q -> q.userId.equals(userId));
    }

    void free(Room r, String userId) {
        Seat s = seatOf(r, userId);
        if (s != null) clear(s);
    }

    void clear(Seat s) {
        s.userId = null;
        s.muted = false;
        s.selfMuted = false;
        s.videoOn = false;
    }

    /** The seat swaps places with the first guest seat. */
    void spotlight(Room r, Seat s) {
        if (s.userId == null || s.index == 0) throw new Fail(400, "BAD_SEAT", "Only a guest can be spotlighted");
        Seat first = r.seats.get(1);
        Seat copy = new Seat();
        copy.userId = first.userId;
        copy.muted = first.muted;
        copy.selfMuted = first.selfMuted;
        copy.videoOn = first.videoOn;
        first.userId = s.userId;
        first.muted = s.muted;
        first.selfMuted = s.selfMuted;
        first.videoOn = s.videoOn;
        s.userId = copy.userId;
        s.muted = copy.muted;
        s.selfMuted = copy.selfMuted;
        s.videoOn = copy.videoOn;
    }

    interface SeatChange {
        void apply(Seat s);
    }

    /** Mute, lock, kick and spotlight: for the owner, admins and seat-managing monitors. */
    Object seatAction(Req r, SeatChange change) {
        Room room = live(r);
        need(r, room, "canManageSeat");
        change.apply(seat(room, r));
        JsonObject out = AuthArea.ok(null);
        out.add("seats", seats(room));
        return out;
    }

    /** SeatResponse for u: their media role now, the seats, their seat index. */
    JsonObject seatAnswer(Room r, State.User u, String message) {
        JsonObject out = AuthArea.ok(message);
        out.add("agora", agora(r, u));
        out.add("seats", seats(r));
        Seat s = seatOf(r, u.id);
        if (s != null) out.addProperty("seatIndex", s.index);
        return out;
    }

    Object invite(Req r) {
        Room room = live(r);
        need(r, room, "canManageSeat");
        JsonObject body = r.json();
        State.User u = target(AuthArea.str(body, "userId", ""));
        if (!room.members.containsKey(u.id)) throw new Fail(404, "NOT_IN_ROOM", u.name + " is not in the room");
        if (seatOf(room, u.id) != null) throw new Fail(409, "ON_SEAT", u.name + " is already on a seat");
        request(room, u, null, "INVITE", AuthArea.str(body, "mediaType", "VIDEO"));
        JsonObject out = AuthArea.ok("Invitation sent");
        out.addProperty("pending", true);
        return out;
    }

    Object respond(Req r) {
        Room room = live(r);
        Request q = pending(room, r.param("requestId"));
        if (!"INVITE".equals(q.type) || !q.userId.equals(r.user.id)) {
            throw new Fail(403, "NOT_ALLOWED", "This invitation is not yours");
        }
        room.requests.remove(q);
        if (!r.json().get("accept").getAsBoolean()) return AuthArea.ok("Invitation declined");
        sit(room, r.user.id, freeSeat(room), q.mediaType);
        return seatAnswer(room, r.user, null);
    }

    /** Controllers see every request and invitation; anyone else their own. */
    Object requests(Room r, Req req) {
        boolean all = controls(req, r, "canManageSeat");
        JsonArray list = new JsonArray();
        for (Request q : r.requests) {
            if (!all && !q.userId.equals(req.user.id)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", q.id);
            o.addProperty("type", q.type);
            o.addProperty("isMine", "INVITE".equals(q.type) && q.userId.equals(req.user.id));
            o.add("user", seatUser(r, st.user(q.userId)));
            list.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("requests", list);
        return out;
    }

    Object decide(Req r, boolean approve) {
        Room room = live(r);
        need(r, room, "canManageSeat");
        Request q = pending(room, r.param("requestId"));
        if (approve) {
            Seat wanted = q.seatIndex != null ? room.seats.get(q.seatIndex) : null;
            sit(room, q.userId, wanted != null && wanted.userId == null && !wanted.locked ? wanted : freeSeat(room), q.mediaType);
        } else {
            room.requests.remove(q);
        }
        JsonObject out = AuthArea.ok(approve ? "Approved" : "Rejected");
        out.add("seats", seats(room));
        return out;
    }

    Request pending(Room r, String id) {
        for (Request q : r.requests) if (q.id.equals(id)) return q;
        throw new Fail(404, "NOT_FOUND", "This request is no longer there");
    }

    // ─── permissions ──────────────────────────────────────────────────────────

    /** The owner, an admin, or a monitor with that power. */
    boolean controls(Req r, Room room, String power) {
        if (r.user.id.equals(room.ownerId) || room.admins.contains(r.user.id)) return true;
        JsonObject p = st.monitor.powers.get(r.user.id);
        return p != null && p.has(power) && p.get(power).getAsBoolean();
    }

    void need(Req r, Room room, String power) {
        if (!controls(r, room, power)) throw new Fail(403, "NOT_ALLOWED", "You can't do this in this room");
    }

    /** A user by id or short id (chat names senders by their media uid, the short id). */
    State.User target(String idOrShort) {
        State.User u = st.user(idOrShort);
        if (u == null) {
            for (State.User x : st.users.values()) if (idOrShort.equals(x.shortId)) u = x;
        }
        if (u == null) throw new Fail(404, "NOT_FOUND", "No such user");
        return u;
    }

    // ─── wire shapes and credentials ─────────────────────────────────────────

    /** RoomModels.RoomSession for u. */
    JsonObject session(Room r, State.User u) {
        JsonObject out = AuthArea.ok(null);
        JsonObject room = new JsonObject();
        room.addProperty("id", r.id);
        room.addProperty("liveMode", r.liveMode);
        out.add("room", room);
        out.add("agora", agora(r, u));
        if (!"CALBETRO".equals(providerOf(r))) {
            JsonObject rtm = new JsonObject();
            rtm.addProperty("uid", String.valueOf(uid(u)));
            rtm.addProperty("channelName", r.id);
            rtm.addProperty("token", "rtm." + st.randomHex(16));
            out.add("rtm", rtm);
        }
        out.add("seats", seats(r));
        Seat s = seatOf(r, u.id);
        Member m = r.members.get(u.id);
        JsonObject me = new JsonObject();
        me.addProperty("canSpeak", s != null);
        if (s != null) me.addProperty("seatIndex", s.index);
        me.addProperty("isOwner", u.id.equals(r.ownerId));
        me.addProperty("hidden", m != null && m.hidden);
        JsonObject vehicle = vehicles.get(u.id);
        if (vehicle != null) {
            me.addProperty("entryUrl", vehicle.get("url").getAsString());
            me.addProperty("entryType", vehicle.get("type").getAsString());
        }
        out.add("me", me);
        return out;
    }

    String providerOf(Room r) {
        return r.provider != null ? r.provider : provider;
    }

    /** AgoraInfo: a publisher while on a seat, else an audience member. */
    JsonObject agora(Room r, State.User u) {
        boolean publisher = seatOf(r, u.id) != null;
        JsonObject a = credentials(r, u, publisher);
        Member m = r.members.get(u.id);
        if (m != null) m.tokenExpiresAt = System.currentTimeMillis() + tokenTtlSec * 1000;
        return a;
    }

    /** Media credentials for u in r's channel. */
    public JsonObject credentials(Room r, State.User u, boolean publisher) {
        String p = providerOf(r);
        int uid = uid(u);
        JsonObject a = new JsonObject();
        a.addProperty("appId", appId);
        a.addProperty("channelName", r.id);
        a.addProperty("uid", uid);
        a.addProperty("identity", String.valueOf(uid));
        a.addProperty("provider", p);
        a.addProperty("role", publisher ? "publisher" : "audience");
        a.addProperty("roleApplied", false);
        if ("CALBETRO".equals(p)) {
            a.addProperty("wsUrl", wsUrl());
            a.addProperty("token", jwt(u, r.id, publisher));
        } else {
            // This Agora token is a prefix plus random hex, not a token built from an app
            // certificate with Agora's token builder, so Agora's servers would refuse it; the RTM
            // token made in session is of the same kind.
            a.addProperty("token", "agora." + st.randomHex(16));
        }
        return a;
    }

    public String wsUrl() {
        return st.baseUrl.replaceFirst("^http", "ws") + "rtc";
    }

    /** A LiveKit join token: header.claims.signature, base64url, signed with the HMAC key. */
    String jwt(State.User u, String room, boolean publisher) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", String.valueOf(uid(u)));
        claims.addProperty("name", u.name);
        JsonObject meta = new JsonObject();
        meta.addProperty("userId", u.id);
        claims.addProperty("metadata", meta.toString());
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + tokenTtlSec);
        JsonObject video = new JsonObject();
        video.addProperty("room", room);
        video.addProperty("roomJoin", true);
        video.addProperty("canPublish", publisher);
        video.addProperty("canSubscribe", true);
        claims.add("video", video);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String body = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        // The signature segment is the base64url of the MAC's hex text, whereas an HS256 JWT as
        // LiveKit checks it carries the base64url of the raw HMAC bytes, so a LiveKit server would
        // not accept this token.
        return body + "." + b64.encodeToString(Backend.hmacHex(st.hmacKey, body).getBytes(StandardCharsets.UTF_8));
    }

    /** A user's numeric media uid: their short id. */
    public static int uid(State.User u) {
        return Integer.parseInt(u.shortId);
    }

    public JsonArray seats(Room r) {
        JsonArray list = new JsonArray();
        for (Seat s : r.seats) list.add(seat(r, s));
        return list;
    }

    public JsonObject seat(Room r, Seat s) {
        JsonObject o = new JsonObject();
        o.addProperty("index", s.index);
        if (s.userId != null) o.add("user", seatUser(r, st.user(s.userId)));
        o.addProperty("isLocked", s.locked);
        o.addProperty("isMuted", s.muted);
        o.addProperty("isSelfMuted", s.selfMuted);
        o.addProperty("videoOn", s.videoOn);
        return o;
    }

    /** RoomModels.SeatUser: diamonds are what they earned in this session. */
    JsonObject seatUser(Room r, State.User u) {
        JsonObject o = person(u);
        o.addProperty("diamonds", String.valueOf(r.earned.getOrDefault(u.id, 0L)));
        o.addProperty("agoraUid", uid(u));
        return o;
    }

    static JsonObject person(State.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("shortId", u.shortId);
        o.addProperty("name", u.name);
        o.addProperty("avatarUrl", u.avatarUrl);
        return o;
    }

    // ─── gifts ────────────────────────────────────────────────────────────────

    /** A gift of `each` diamonds to every receiver in the room: earnings, totals, PK score, ticker. */
    public void gifted(String roomId, State.User from, List<State.User> to, long each) {
        Room r = rooms.get(roomId);
        if (r == null) return;
        for (State.User t : to) {
            r.earned.merge(t.id, each, Long::sum);
            TickerEvent e = new TickerEvent();
            e.id = ticker.size() + 1;
            e.roomId = r.id;
            e.sender = from.name;
            e.receiver = t.name;
            e.diamonds = each;
            ticker.add(e);
        }
        long total = each * to.size();
        r.sent.merge(from.id, total, Long::sum);
        r.diamonds += total;
        if (pk != null) pk.scored(r.id, total);
    }

    /** Events after the cursor; the first call (no cursor) only learns where the ticker stands. */
    Object ticker(String after) {
        long from = after == null || after.isEmpty() ? ticker.size() : Long.parseLong(after);
        JsonArray events = new JsonArray();
        for (TickerEvent e : ticker) {
            if (e.id <= from) continue;
            JsonObject o = new JsonObject();
            o.addProperty("roomId", e.roomId);
            o.addProperty("sender", e.sender);
            o.addProperty("receiver", e.receiver);
            o.addProperty("diamonds", String.valueOf(e.diamonds));
            events.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.addProperty("cursor", String.valueOf(ticker.size()));
        out.add("events", events);
        return out;
    }
}
