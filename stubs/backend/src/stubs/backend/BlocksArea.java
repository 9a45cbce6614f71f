/*
 * Stand-in for the app's backend, blocks area: the users each person blocked in chat and in their
 * rooms (seeded from data/blocks.json), as the block list screen reads and lifts them
 * (chat/blocked, DELETE chat/users/{userId}/block, rooms/blocked, rooms/blocked/remove) and the chat
 * screen reads and sets them (GET / POST chat/users/{userId}/block). The
 * monitor area lists and removes the room blocks too. Users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Req;

public final class BlocksArea {

    /** "by" blocked "user"; a room block also names the room and its kind (VOICE, LIVE). */
    public static final class Block {
        public String id, by, user, roomId, roomKind;
        /** ISO instant. */
        public String at;
    }

    public final List<Block> chat = new ArrayList<>();
    public final List<Block> rooms = new ArrayList<>();

    private BlocksArea() {}

    static void register(Backend b) {
        State st = b.state();
        BlocksArea a = new BlocksArea();
        JsonObject seed = State.data("blocks");
        for (JsonElement e : seed.getAsJsonArray("chat")) a.chat.add(Backend.GSON.fromJson(e, Block.class));
        for (JsonElement e : seed.getAsJsonArray("rooms")) a.rooms.add(Backend.GSON.fromJson(e, Block.class));
        st.blocks = a;
        b.api("GET", "chat/blocked", Access.USER, r -> list(st, a.chat, r.user.id));
        b.api("GET", "rooms/blocked", Access.USER, r -> list(st, a.rooms, r.user.id));
        b.api("GET", "chat/users/{userId}/block", Access.USER, r -> blocked(a, r.user.id, r.param("userId")));
        b.api("POST", "chat/users/{userId}/block", Access.USER, r -> {
            if (st.user(r.param("userId")) == null) {
                throw new Backend.Fail(404, "USER_NOT_FOUND", "User not found");
            }
            Block x = new Block();
            x.id = "cb" + st.randomHex(4);
            x.by = r.user.id;
            x.user = r.param("userId");
            x.at = AuthArea.iso(System.currentTimeMillis());
            a.chat.add(x);
            return blocked(a, r.user.id, x.user);
        });
        b.api("DELETE", "chat/users/{userId}/block", Access.USER, r -> {
            a.chat.removeIf(x -> x.by.equals(r.user.id) && x.user.equals(r.param("userId")));
            JsonObject out = AuthArea.ok("Unblocked");
            out.addProperty("blocked", false);
            return out;
        });
        b.api("POST", "rooms/blocked/remove", Access.USER, r -> unblockRoom(a, r));
    }

    /** BlockResponse: whether "by" has blocked "user" in chat. */
    static Object blocked(BlocksArea a, String by, String user) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("blocked", a.chat.stream().anyMatch(x -> x.by.equals(by) && x.user.equals(user)));
        return out;
    }

    /** Whether either user blocked the other in chat. */
    public boolean chatBlocked(String a, String b) {
        return chat.stream().anyMatch(x -> x.by.equals(a) && x.user.equals(b)
                || x.by.equals(b) && x.user.equals(a));
    }

    /** BlockListResponse: each user the caller blocked, once, at their latest block. */
    static Object list(State st, List<Block> blocks, String by) {
        Map<String, Block> latest = new LinkedHashMap<>();
        for (Block x : blocks) {
            Block seen = latest.get(x.user);
            if (x.by.equals(by) && (seen == null || x.at.compareTo(seen.at) > 0)) latest.put(x.user, x);
        }
        JsonArray out = new JsonArray();
        for (Block x : latest.values()) {
            State.User u = st.user(x.user);
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("shortId", u.shortId);
            o.addProperty("name", u.name);
            o.addProperty("avatarUrl", u.avatarUrl);
            o.addProperty("blockedAt", x.at);
            out.add(o);
        }
        JsonObject res = new JsonObject();
        res.addProperty("success", true);
        res.add("blocked", out);
        return res;
    }

    /** KickMemberRequest {userId, roomId}: that room's block, or with no room all of the caller's. */
    static Object unblockRoom(BlocksArea a, Req r) {
        JsonObject body = r.json();
        String user = AuthArea.str(body, "userId", "");
        String room = AuthArea.str(body, "roomId", null);
        a.rooms.removeIf(x -> x.by.equals(r.user.id) && x.user.equals(user) && (room == null || room.equals(x.roomId)));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("isBlocked", a.rooms.stream().anyMatch(x -> x.by.equals(r.user.id) && x.user.equals(user)));
        return out;
    }
}
