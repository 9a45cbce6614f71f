/*
 * Stand-in for the app's backend, blocks area: the users each person blocked in chat and in their
 * rooms (seeded from data/blocks.json), as chat sets and reads them (chat/users/{userId}/block:
 * GET, POST, DELETE) and the block list screen reads and lifts them (chat/blocked,
 * rooms/blocked, rooms/blocked/remove). The monitor area lists and removes the room blocks too.
 * Users are read from State.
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
import stubs.backend.Backend.Fail;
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
        b.api("GET", "chat/users/{userId}/block", Access.USER, r -> chatBlock(st, a, r, null));
        b.api("POST", "chat/users/{userId}/block", Access.USER, r -> chatBlock(st, a, r, true));
        b.api("DELETE", "chat/users/{userId}/block", Access.USER, r -> chatBlock(st, a, r, false));
        b.api("POST", "rooms/blocked/remove", Access.USER, r -> unblockRoom(a, r));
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

    /** BlockResponse: whether the caller has the user blocked in chat, after a block or unblock. */
    static Object chatBlock(State st, BlocksArea a, Req r, Boolean block) {
        String user = r.param("userId");
        if (st.user(user) == null) throw new Fail(404, "USER_NOT_FOUND", "User not found");
        if (Boolean.FALSE.equals(block)) a.chat.removeIf(x -> x.by.equals(r.user.id) && x.user.equals(user));
        boolean blocked = a.chat.stream().anyMatch(x -> x.by.equals(r.user.id) && x.user.equals(user));
        if (Boolean.TRUE.equals(block) && !blocked) {
            if (user.equals(r.user.id)) throw new Fail(400, "SELF", "You can't block yourself");
            Block x = new Block();
            x.id = "cb" + (a.chat.size() + 1) + "-" + System.currentTimeMillis();
            x.by = r.user.id;
            x.user = user;
            x.at = AuthArea.iso(System.currentTimeMillis());
            a.chat.add(x);
            blocked = true;
        }
        JsonObject out = AuthArea.ok(block == null ? null : blocked ? "Blocked" : "Unblocked");
        out.addProperty("blocked", blocked);
        return out;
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
