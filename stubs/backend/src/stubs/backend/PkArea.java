/*
 * Stand-in for the app's backend, PK area (network.PkApi): live hosts challenge a chosen live or
 * look for a random one; invites wait inviteTimeoutSec (config pk) and are accepted, rejected or
 * cancelled; a match runs for its minutes with each side's score growing by the gifts sent in its
 * room (RoomsArea.gifted), then ends by time, by a host or with a room, the higher score winning.
 * Each side's viewers get audience credentials for the other side's channel. Rooms and users come
 * from RoomsArea and State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class PkArea {

    /** ROOM (to toRoom) or RANDOM (to whoever matches); PENDING, ACCEPTED, REJECTED, CANCELLED. */
    public static final class Invite {
        public String id, kind, fromRoom, toRoom, status;
        public int minutes;
        public long expiresAt;
    }

    /** RUNNING, then ENDED with a winner ("a", "b" or "DRAW"). */
    public static final class Match {
        public String id, kind, a, b, status, winner, endReason;
        public int minutes;
        public long startedAt, endsAt, endedAt, scoreA, scoreB;
    }

    /** How long an ended match is still answered by pk/state. */
    static final long SHOW_ENDED_MS = 30_000;

    public final List<Invite> invites = new ArrayList<>();
    public final List<Match> matches = new ArrayList<>();

    private final State st;
    private final RoomsArea rooms;
    private long next = 1;

    private PkArea(State st) {
        this.st = st;
        this.rooms = st.rooms;
    }

    static void register(Backend b) {
        State st = b.state();
        PkArea p = new PkArea(st);
        st.rooms.pk = p;
        b.api("GET", "pk/lives", Access.USER, r -> p.lives(r));
        b.api("POST", "pk/challenge", Access.USER, r -> {
            JsonObject body = r.json();
            RoomsArea.Room mine = p.own(r, body), target = st.rooms.rooms.get(AuthArea.str(body, "targetRoomId", ""));
            if (target == null || !target.live || !"LIVE".equals(target.type)) throw new Fail(404, "NOT_FOUND", "That live has ended");
            if (p.running(target.id) != null) throw new Fail(409, "BUSY", "That live is already in a PK");
            Invite i = p.invite(mine, "ROOM", target.id, body.get("minutes").getAsInt());
            JsonObject out = AuthArea.ok(null);
            out.addProperty("inviteId", i.id);
            out.addProperty("timeoutSec", p.timeoutSec());
            return out;
        });
        b.api("POST", "pk/random", Access.USER, r -> p.random(r));
        b.api("GET", "pk/invites", Access.USER, r -> p.invitesOf(r.query("roomId")));
        b.api("POST", "pk/invites/{id}/accept", Access.USER, r -> {
            RoomsArea.Room mine = p.own(r, r.json());
            Invite i = p.find(r.param("id"));
            if (!mine.id.equals(i.toRoom) || !"PENDING".equals(p.status(i))) {
                throw new Fail(409, "GONE", "This invitation is no longer open");
            }
            i.status = "ACCEPTED";
            JsonObject out = AuthArea.ok(null);
            out.add("match", p.json(p.start(i.kind, i.fromRoom, mine.id, i.minutes), mine.id));
            return out;
        });
        b.api("POST", "pk/invites/{id}/reject", Access.USER, r -> {
            RoomsArea.Room mine = p.own(r, r.json());
            Invite i = p.find(r.param("id"));
            if (mine.id.equals(i.toRoom) && "PENDING".equals(p.status(i))) i.status = "REJECTED";
            return AuthArea.ok("Invitation declined");
        });
        b.api("POST", "pk/invites/{id}/cancel", Access.USER, r -> {
            RoomsArea.Room mine = p.own(r, r.json());
            Invite i = p.find(r.param("id"));
            if ("ACCEPTED".equals(i.status)) {
                JsonObject out = AuthArea.ok("The PK has already started");
                out.addProperty("success", false);
                out.addProperty("reason", "ALREADY_STARTED");
                return out;
            }
            if (mine.id.equals(i.fromRoom) && "PENDING".equals(p.status(i))) i.status = "CANCELLED";
            return AuthArea.ok("Invitation cancelled");
        });
        b.api("GET", "pk/state", Access.USER, r -> {
            String roomId = r.query("roomId");
            Match m = p.current(roomId);
            JsonObject out = AuthArea.ok(null);
            if (m != null) out.add("match", p.json(m, roomId));
            return out;
        });
        b.api("POST", "pk/seat-request", Access.USER, r -> {
            JsonObject body = r.json();
            RoomsArea.Room room = st.rooms.rooms.get(AuthArea.str(body, "roomId", ""));
            if (room == null || !room.live) throw new Fail(404, "ROOM_ENDED", "This live has ended");
            int index = body.get("seatIndex").getAsInt();
            if (index <= 0 || index >= room.seats.size() || room.seats.get(index).userId != null) {
                throw new Fail(409, "SEAT_TAKEN", "This seat is not free");
            }
            st.rooms.request(room, r.user, index, "REQUEST", "VIDEO");
            return AuthArea.ok("Request sent to " + st.user(room.ownerId).name);
        });
        b.api("POST", "pk/end", Access.USER, r -> {
            RoomsArea.Room mine = p.own(r, r.json());
            Match m = p.running(mine.id);
            if (m == null) throw new Fail(409, "NO_MATCH", "No PK is running");
            p.end(m, "HOST_ENDED");
            return AuthArea.ok("PK ended");
        });
        b.api("GET", "pk/peer-token", Access.USER, r -> p.peerToken(r));
    }

    int timeoutSec() {
        return st.config.getAsJsonObject("pk").get("inviteTimeoutSec").getAsInt();
    }

    /** The caller's own live room named by the body's roomId. */
    RoomsArea.Room own(Req r, JsonObject body) {
        RoomsArea.Room room = rooms.rooms.get(AuthArea.str(body, "roomId", ""));
        if (room == null || !room.live) throw new Fail(404, "ROOM_ENDED", "This live has ended");
        if (!r.user.id.equals(room.ownerId)) throw new Fail(403, "NOT_ALLOWED", "Only the host can start a PK");
        return room;
    }

    Invite invite(RoomsArea.Room from, String kind, String to, int minutes) {
        if (running(from.id) != null) throw new Fail(409, "BUSY", "You are already in a PK");
        for (Invite old : invites) {
            if (from.id.equals(old.fromRoom) && "PENDING".equals(status(old))) old.status = "CANCELLED";
        }
        Invite i = new Invite();
        i.id = "pki-" + next++;
        i.kind = kind;
        i.fromRoom = from.id;
        i.toRoom = to;
        i.minutes = minutes;
        i.status = "PENDING";
        i.expiresAt = System.currentTimeMillis() + timeoutSec() * 1000L;
        invites.add(i);
        return i;
    }

    /** Another live's waiting random search starts a match at once; else this room waits. */
    Object random(Req r) {
        JsonObject body = r.json();
        RoomsArea.Room mine = own(r, body);
        JsonObject out = AuthArea.ok(null);
        for (Invite i : invites) {
            RoomsArea.Room other = rooms.rooms.get(i.fromRoom);
            if ("RANDOM".equals(i.kind) && !i.fromRoom.equals(mine.id) && "PENDING".equals(status(i))
                    && other.live && running(other.id) == null) {
                if (running(mine.id) != null) throw new Fail(409, "BUSY", "You are already in a PK");
                i.status = "ACCEPTED";
                i.toRoom = mine.id;
                start("RANDOM", other.id, mine.id, i.minutes);
                out.addProperty("inviteId", i.id);
                return out;
            }
        }
        out.addProperty("inviteId", invite(mine, "RANDOM", null, body.get("minutes").getAsInt()).id);
        return out;
    }

    /** PENDING turns EXPIRED once the wait is over. */
    String status(Invite i) {
        if ("PENDING".equals(i.status) && System.currentTimeMillis() > i.expiresAt) i.status = "EXPIRED";
        return i.status;
    }

    Invite find(String id) {
        for (Invite i : invites) if (i.id.equals(id)) return i;
        throw new Fail(404, "NOT_FOUND", "No such invitation");
    }

    Object invitesOf(String roomId) {
        JsonArray list = new JsonArray();
        Invite outgoing = null;
        for (Invite i : invites) {
            if (roomId.equals(i.fromRoom)) outgoing = i;
            if (!roomId.equals(i.toRoom) || !"PENDING".equals(status(i))) continue;
            RoomsArea.Room from = rooms.rooms.get(i.fromRoom);
            State.User host = st.user(from.ownerId);
            JsonObject room = new JsonObject();
            room.addProperty("roomId", from.id);
            room.addProperty("name", from.name);
            room.addProperty("hostName", host.name);
            room.addProperty("hostAvatar", host.avatarUrl);
            room.addProperty("online", from.members.size());
            JsonObject o = new JsonObject();
            o.addProperty("id", i.id);
            o.addProperty("kind", i.kind);
            o.addProperty("minutes", i.minutes);
            o.addProperty("expiresAt", iso(i.expiresAt));
            o.add("room", room);
            list.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("invites", list);
        if (outgoing != null) {
            JsonObject o = new JsonObject();
            o.addProperty("id", outgoing.id);
            o.addProperty("kind", outgoing.kind);
            o.addProperty("minutes", outgoing.minutes);
            o.addProperty("status", status(outgoing));
            o.addProperty("expiresAt", iso(outgoing.expiresAt));
            out.add("outgoing", o);
        }
        return out;
    }

    /** Live rooms to challenge: on air, not in a PK, not the caller's, matching q. */
    Object lives(Req r) {
        String q = r.query("q") == null ? "" : r.query("q").toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (RoomsArea.Room room : rooms.rooms.values()) {
            if (!room.live || !"LIVE".equals(room.type) || room.id.equals(r.query("roomId")) || running(room.id) != null) continue;
            State.User host = st.user(room.ownerId);
            if (!(room.name + " " + host.name + " " + host.shortId).toLowerCase(Locale.ROOT).contains(q)) continue;
            JsonObject o = new JsonObject();
            o.add("host", RoomsArea.person(host));
            o.addProperty("roomId", room.id);
            o.addProperty("name", room.name);
            o.addProperty("online", room.members.size());
            list.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("rooms", list);
        return out;
    }

    Match start(String kind, String a, String b, int minutes) {
        for (Invite i : invites) {
            if ((a.equals(i.fromRoom) || b.equals(i.fromRoom)) && "PENDING".equals(status(i))) i.status = "CANCELLED";
        }
        Match m = new Match();
        m.id = "pk-" + next++;
        m.kind = kind;
        m.a = a;
        m.b = b;
        m.minutes = minutes;
        m.status = "RUNNING";
        m.startedAt = System.currentTimeMillis();
        m.endsAt = m.startedAt + minutes * 60_000L;
        matches.add(m);
        return m;
    }

    /** The room's running match (ended by time once its end has passed), or null. */
    Match running(String roomId) {
        for (Match m : matches) {
            if (!"RUNNING".equals(m.status) || !(roomId.equals(m.a) || roomId.equals(m.b))) continue;
            if (System.currentTimeMillis() >= m.endsAt) {
                end(m, "TIME_UP");
                m.endedAt = m.endsAt;
                continue;
            }
            return m;
        }
        return null;
    }

    /** The running match, else one that ended a moment ago. */
    Match current(String roomId) {
        Match m = running(roomId);
        if (m != null) return m;
        for (Match x : matches) {
            if ((roomId.equals(x.a) || roomId.equals(x.b)) && System.currentTimeMillis() - x.endedAt < SHOW_ENDED_MS) m = x;
        }
        return m;
    }

    void end(Match m, String reason) {
        m.status = "ENDED";
        m.endReason = reason;
        m.endedAt = System.currentTimeMillis();
        m.winner = m.scoreA > m.scoreB ? "a" : m.scoreB > m.scoreA ? "b" : "DRAW";
    }

    void scored(String roomId, long diamonds) {
        Match m = running(roomId);
        if (m == null) return;
        if (roomId.equals(m.a)) m.scoreA += diamonds;
        else m.scoreB += diamonds;
    }

    void roomEnded(String roomId) {
        Match m = running(roomId);
        if (m != null) end(m, "ROOM_ENDED");
    }

    /** Audience credentials in the other side's channel for someone in this side's room. */
    Object peerToken(Req r) {
        String roomId = r.query("roomId");
        Match m = running(roomId);
        JsonObject out = AuthArea.ok(null);
        if (m == null) {
            out.addProperty("success", false);
            out.addProperty("reason", "NO_MATCH");
            return out;
        }
        RoomsArea.Room peer = rooms.rooms.get(roomId.equals(m.a) ? m.b : m.a);
        JsonObject c = rooms.credentials(peer, r.user, false);
        out.addProperty("uid", c.get("uid").getAsInt());
        out.addProperty("channelName", peer.id);
        out.addProperty("token", c.get("token").getAsString());
        out.addProperty("expiresIn", rooms.tokenTtlSec);
        out.addProperty("hostAgoraUid", RoomsArea.uid(st.user(peer.ownerId)));
        if (c.has("wsUrl")) out.addProperty("wsUrl", c.get("wsUrl").getAsString());
        return out;
    }

    /** PkModels.Match as seen from roomId's side. */
    JsonObject json(Match m, String roomId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("kind", m.kind);
        o.addProperty("status", m.status);
        o.addProperty("mySide", roomId.equals(m.a) ? "a" : "b");
        o.addProperty("durationSec", m.minutes * 60);
        o.addProperty("startedAt", iso(m.startedAt));
        o.addProperty("endsAt", iso(m.endsAt));
        if (m.endedAt > 0) o.addProperty("endedAt", iso(m.endedAt));
        o.addProperty("winner", m.winner);
        o.addProperty("endReason", m.endReason);
        o.add("a", side(m.a, m.scoreA));
        o.add("b", side(m.b, m.scoreB));
        o.addProperty("seatsPerSide", seatsPerSide());
        return o;
    }

    int seatsPerSide() {
        return st.config.getAsJsonObject("pk").get("seatsPerSide").getAsInt();
    }

    /** The host and the first seatsPerSide guest seats of a side. */
    JsonObject side(String roomId, long score) {
        RoomsArea.Room room = rooms.rooms.get(roomId);
        State.User host = st.user(room.ownerId);
        JsonObject o = new JsonObject();
        o.add("host", RoomsArea.person(host));
        o.addProperty("roomId", room.id);
        o.addProperty("hostAgoraUid", RoomsArea.uid(host));
        o.addProperty("channelName", room.id);
        o.addProperty("score", String.valueOf(score));
        o.addProperty("roomName", room.name);
        JsonArray seats = new JsonArray();
        for (RoomsArea.Seat s : room.seats) if (s.index <= seatsPerSide()) seats.add(rooms.seat(room, s));
        o.add("seats", seats);
        return o;
    }

    static String iso(long ms) {
        return AuthArea.iso(ms);
    }
}
