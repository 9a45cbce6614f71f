/*
 * Stand-in for the app's backend, the voice rooms' paths of network.RoomApi ("rooms/..."): the
 * user's own room, seat plans, creating a VOICE room, joining (with the password of a locked
 * room), leaving, ending (the owner, or a monitor with canEndRoom: everyone out), the heartbeat,
 * token renewal, seats, members, admins, seat requests and invitations, and the room lock. Answers are RoomModels' shapes, computed from VoiceArea's rooms
 * under VoiceArea's rules; users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;
import stubs.backend.VoiceArea.Room;
import stubs.backend.VoiceArea.Seat;

/**
 * Registers the room handlers on the Backend. Most handlers look the room up through
 * VoiceArea.room, pass the change to a VoiceArea method that applies its rules, and only then
 * build the reply with session, seatReply, seats or members, so answers show the room after the
 * change. A moderator joining a seat takes the free seat at once, while anyone else files a
 * REQUEST instead. Request lists show other users' requests only to moderators. Sessions in AGORA
 * rooms also carry an rtm block that reuses the agora identity and channel name.
 */
final class VoiceRoomsArea {

    private VoiceRoomsArea() {}

    static void register(Backend b, VoiceArea v) {
        State st = b.state();
        b.api("GET", "rooms/voice/mine", Access.USER, r -> {
            Room mine = v.roomOf(r.user.id);
            JsonObject out = AuthArea.ok(null);
            out.addProperty("exists", mine != null);
            out.addProperty("publicId", mine != null ? mine.id : null);
            return out;
        });
        b.api("POST", "rooms/voice/enter", Access.USER, r -> {
            Room mine = v.roomOf(r.user.id);
            if (mine == null) throw new Fail(404, "ROOM_NOT_FOUND", "You have no room yet");
            v.enter(mine, r.user.id, null);
            return session(v, mine, r.user);
        });
        b.api("GET", "rooms/voice/seat-plans", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.addProperty("yourLevel", v.level(r.user.id));
            out.add("plans", v.seed.getAsJsonArray("seatPlans"));
            return out;
        });
        b.api("POST", "rooms", Access.USER, r -> {
            JsonObject body = r.json();
            if (!"VOICE".equals(AuthArea.str(body, "type", ""))) throw new Fail(400, "BAD_TYPE", "Only voice rooms");
            Room room = v.create(r.user, AuthArea.str(body, "name", r.user.name + "'s Room"),
                    body.get("seatCount").getAsInt(), AuthArea.str(body, "coverUrl", null));
            v.enter(room, r.user.id, null);
            return session(v, room, r.user);
        });
        b.api("POST", "rooms/{id}/join", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.enter(room, r.user.id, AuthArea.str(r.json(), "code", null));
            return session(v, room, r.user);
        });
        b.api("GET", "rooms/{id}", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.add("seats", seats(st, v.room(r.param("id"))));
            return out;
        });
        b.api("POST", "rooms/{id}/leave", Access.USER, r -> {
            v.leave(v.room(r.param("id")), r.user.id);
            return AuthArea.ok("Left the room");
        });
        b.api("POST", "rooms/{id}/end", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            if (!r.user.id.equals(room.owner)) st.monitor.need(r, "canEndRoom");
            for (String user : new ArrayList<>(room.online)) v.leave(room, user);
            room.pkEndsAt = 0;
            return AuthArea.ok("Room ended");
        });
        b.api("POST", "rooms/{id}/heartbeat", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            JsonObject out = AuthArea.ok(null);
            out.addProperty("kicked", !room.online.contains(r.user.id));
            out.addProperty("onlineCount", room.online.size());
            out.addProperty("totalViews", room.viewers.size());
            out.addProperty("totalDiamonds", String.valueOf(room.total()));
            out.addProperty("ownerDiamonds", String.valueOf(room.income(room.owner)));
            out.add("seats", seats(st, room));
            return out;
        });
        b.api("POST", "rooms/{id}/renew-token", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.add("agora", v.agora(v.room(r.param("id")), r.user));
            return out;
        });
        b.api("GET", "rooms/{id}/members", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            JsonObject out = AuthArea.ok(null);
            out.add("members", members(st, room, room.online));
            return out;
        });
        b.api("GET", "rooms/{id}/admins", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            JsonObject out = AuthArea.ok(null);
            out.add("admins", members(st, room, room.admins));
            return out;
        });
        for (String op : new String[] {"add", "remove"}) {
            b.api("POST", "rooms/{id}/admins/" + op, Access.USER, r -> {
                v.setAdmin(v.room(r.param("id")), r.user.id, AuthArea.str(r.json(), "userId", ""), op.equals("add"));
                JsonObject out = AuthArea.ok(null);
                out.addProperty("isAdmin", op.equals("add"));
                return out;
            });
        }
        b.api("POST", "rooms/{id}/seats/join", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            if (room.moderator(r.user.id)) {
                v.take(room, r.user.id, v.freeSeat(room).index);
                return seatReply(v, room, r.user, null);
            }
            v.ask(room, "REQUEST", r.user.id);
            JsonObject out = AuthArea.ok("Seat request sent");
            out.addProperty("pending", true);
            return out;
        });
        b.api("POST", "rooms/{id}/seats/{index}/take", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.take(room, r.user.id, index(r));
            return seatReply(v, room, r.user, null);
        });
        b.api("POST", "rooms/{id}/seats/leave", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.leaveSeat(room, r.user.id);
            return seatReply(v, room, r.user, null);
        });
        b.api("POST", "rooms/{id}/seats/self-mute", Access.USER, r -> {
            v.selfMute(v.room(r.param("id")), r.user.id, value(r));
            return AuthArea.ok(null);
        });
        b.api("POST", "rooms/{id}/seats/{index}/mute", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.mute(room, r.user.id, index(r), value(r));
            return seatReply(v, room, r.user, null);
        });
        b.api("POST", "rooms/{id}/seats/{index}/lock", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.lock(room, r.user.id, index(r), value(r));
            return seatReply(v, room, r.user, null);
        });
        b.api("POST", "rooms/{id}/seats/{index}/kick", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.kick(room, r.user.id, index(r));
            return seatReply(v, room, r.user, null);
        });
        b.api("GET", "rooms/{id}/requests", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            JsonArray out = new JsonArray();
            for (VoiceArea.Request q : room.requests) {
                boolean mine = q.user.equals(r.user.id);
                if (!mine && !room.moderator(r.user.id)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", q.id);
                o.addProperty("type", q.type);
                o.addProperty("isMine", mine);
                o.add("user", seatUser(st, room, q.user));
                out.add(o);
            }
            JsonObject res = AuthArea.ok(null);
            res.add("requests", out);
            return res;
        });
        b.api("POST", "rooms/{id}/requests/{rid}/approve", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.moderator(room, r.user.id);
            VoiceArea.Request q = v.request(room, r.param("rid"));
            v.take(room, q.user, v.freeSeat(room).index);
            return seatReply(v, room, r.user, null);
        });
        b.api("POST", "rooms/{id}/requests/{rid}/reject", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.moderator(room, r.user.id);
            room.requests.remove(v.request(room, r.param("rid")));
            return seatReply(v, room, r.user, null);
        });
        b.api("POST", "rooms/{id}/invite", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.invite(room, r.user.id, AuthArea.str(r.json(), "userId", ""));
            return seatReply(v, room, r.user, "Invitation sent");
        });
        b.api("POST", "rooms/{id}/invite/{rid}/respond", Access.USER, r -> {
            Room room = v.room(r.param("id"));
            v.respond(room, r.user.id, r.param("rid"), r.json().get("accept").getAsBoolean());
            return seatReply(v, room, r.user, null);
        });
        b.api("POST", "rooms/{id}/lock-room", Access.USER, r -> {
            v.lockRoom(v.room(r.param("id")), r.user.id, r.json().get("locked").getAsBoolean());
            return AuthArea.ok(null);
        });
    }

    static int index(Req r) { return Integer.parseInt(r.param("index")); }

    static boolean value(Req r) { return r.json().get("value").getAsBoolean(); }

    /** RoomSession: the room, the user's media and chat credentials, the seats and the user's place. */
    static JsonObject session(VoiceArea v, Room room, State.User u) {
        JsonObject out = AuthArea.ok(null);
        JsonObject ro = new JsonObject();
        ro.addProperty("id", room.id);
        ro.addProperty("liveMode", "AUDIO");
        out.add("room", ro);
        JsonObject agora = v.agora(room, u);
        out.add("agora", agora);
        // Chat rides the media channel on CalbeTro; Agora rooms chat over RTM.
        if ("AGORA".equals(room.provider)) {
            JsonObject rtm = new JsonObject();
            rtm.addProperty("uid", agora.get("identity").getAsString());
            rtm.addProperty("channelName", agora.get("channelName").getAsString());
            rtm.addProperty("token", "rtm." + v.st.randomHex(8));
            out.add("rtm", rtm);
        }
        out.add("seats", seats(v.st, room));
        Seat mine = room.seatOf(u.id);
        JsonObject me = new JsonObject();
        me.addProperty("canSpeak", mine != null);
        if (mine != null) me.addProperty("seatIndex", mine.index);
        me.addProperty("isOwner", room.owner.equals(u.id));
        String entry = v.decoration(u.id, "vehicles");
        me.addProperty("entryUrl", entry);
        me.addProperty("entryType", entry != null ? StoreArea.assetType(entry) : null);
        out.add("me", me);
        return out;
    }

    /** SeatResponse: the caller's credentials for their place now, the seats and their seat. */
    static JsonObject seatReply(VoiceArea v, Room room, State.User u, String message) {
        JsonObject out = AuthArea.ok(message);
        out.addProperty("pending", false);
        out.add("agora", v.agora(room, u));
        out.add("seats", seats(v.st, room));
        Seat mine = room.seatOf(u.id);
        if (mine != null) out.addProperty("seatIndex", mine.index);
        return out;
    }

    static JsonArray seats(State st, Room room) {
        JsonArray out = new JsonArray();
        for (Seat s : room.seats) {
            JsonObject o = new JsonObject();
            o.addProperty("index", s.index);
            o.addProperty("isLocked", s.locked);
            o.addProperty("isMuted", s.muted);
            o.addProperty("isSelfMuted", s.selfMuted);
            o.addProperty("videoOn", false);
            if (s.user != null) o.add("user", seatUser(st, room, s.user));
            out.add(o);
        }
        return out;
    }

    static JsonObject seatUser(State st, Room room, String id) {
        State.User u = st.user(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("shortId", u.shortId);
        o.addProperty("name", u.name);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("diamonds", String.valueOf(room.income(u.id)));
        o.addProperty("agoraUid", VoiceArea.uid(u));
        return o;
    }

    static JsonArray members(State st, Room room, Iterable<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject o = seatUser(st, room, id);
            o.remove("agoraUid");
            o.addProperty("isOwner", room.owner.equals(id));
            out.add(o);
        }
        return out;
    }
}
