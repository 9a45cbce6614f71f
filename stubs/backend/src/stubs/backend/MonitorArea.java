/*
 * Stand-in for the app's backend, monitor area (network.MonitorApi): each monitor's powers (seeded
 * from data/monitor.json), the room blocks of BlocksArea to list and remove, user search and
 * status, and bans: a ban sets the user BANNED (State then refuses their requests) and with
 * "device" also bans the install ids they used (sessions, push tokens); unban lifts either. Each
 * action checks the caller's own power, whatever the app shows. Users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class MonitorArea {

    /** A banned install id and whose ban put it there. */
    public static final class DeviceBan {
        public String userId, installId;
    }

    static final int PAGE = 20;

    /** Powers by user id, in ApiModels.MonitorInfo's keys. */
    public final Map<String, JsonObject> powers = new HashMap<>();
    public final List<DeviceBan> deviceBans = new ArrayList<>();

    private MonitorArea() {}

    static void register(Backend b) {
        State st = b.state();
        MonitorArea m = new MonitorArea();
        for (Map.Entry<String, JsonElement> e : State.data("monitor").getAsJsonObject("powers").entrySet()) {
            m.powers.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        st.monitor = m;
        b.api("GET", "monitor/me", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.add("monitor", m.powers.get(r.user.id));
            return out;
        });
        b.api("GET", "monitor/blocks", Access.USER, r -> m.blocks(st, r));
        b.api("POST", "monitor/blocks/{id}/remove", Access.USER, r -> {
            m.need(r, "canKickBlock");
            if (!st.blocks.rooms.removeIf(x -> x.id.equals(r.param("id")))) {
                throw new Fail(404, "NOT_FOUND", "No such block");
            }
            return AuthArea.ok("Block removed");
        });
        b.api("GET", "monitor/search", Access.USER, r -> m.search(st, r));
        b.api("GET", "monitor/user/{id}", Access.USER, r -> {
            m.need(r, "canBan", "canUnban");
            State.User u = target(st, r);
            JsonArray devices = new JsonArray();
            for (DeviceBan d : m.deviceBans) {
                if (!d.userId.equals(u.id)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("installId", d.installId);
                devices.add(row);
            }
            JsonObject out = AuthArea.ok(null);
            out.add("user", user(u));
            out.add("deviceBans", devices);
            return out;
        });
        b.api("POST", "monitor/user/{id}/ban", Access.USER, r -> m.ban(st, r));
        b.api("POST", "monitor/user/{id}/unban", Access.USER, r -> m.unban(st, r));
    }

    /** Fails unless the caller holds one of the powers. */
    void need(Req r, String... any) {
        JsonObject p = powers.get(r.user.id);
        for (String power : any) {
            if (p != null && p.has(power) && p.get(power).getAsBoolean()) return;
        }
        throw new Fail(403, "NOT_ALLOWED", "You don't have the power to do this");
    }

    /** Every room block (newest first) whose user, id or host matches q, one page of PAGE. */
    Object blocks(State st, Req r) {
        need(r, "canEndRoom", "canManageSeat", "canKickBlock", "canSetAdmin", "canBan", "canUnban");
        String q = r.query("q") == null ? "" : r.query("q").toLowerCase(Locale.ROOT);
        int page = Math.max(1, Integer.parseInt(r.query("page")));
        List<JsonObject> rows = new ArrayList<>();
        List<BlocksArea.Block> all = new ArrayList<>(st.blocks.rooms);
        all.sort(Comparator.comparing((BlocksArea.Block x) -> x.at).reversed());
        for (BlocksArea.Block x : all) {
            State.User u = st.user(x.user), host = st.user(x.by);
            String hay = (u.name + " " + u.id + " " + u.shortId + " " + host.name).toLowerCase(Locale.ROOT);
            if (!hay.contains(q)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("avatarUrl", u.avatarUrl);
            o.addProperty("name", u.name);
            o.addProperty("shortId", u.shortId);
            o.addProperty("roomId", x.roomId);
            o.addProperty("roomKind", x.roomKind);
            JsonObject h = new JsonObject();
            h.addProperty("id", host.id);
            h.addProperty("name", host.name);
            o.add("host", h);
            o.addProperty("blockedAt", x.at);
            rows.add(o);
        }
        JsonArray blocks = new JsonArray();
        rows.stream().skip((long) (page - 1) * PAGE).limit(PAGE).forEach(blocks::add);
        JsonObject out = AuthArea.ok(null);
        out.add("blocks", blocks);
        out.addProperty("total", rows.size());
        out.addProperty("page", page);
        return out;
    }

    /** Users whose name contains q, or whose id or short id is q. */
    Object search(State st, Req r) {
        need(r, "canBan", "canUnban");
        String q = r.query("q") == null ? "" : r.query("q").trim().toLowerCase(Locale.ROOT);
        JsonArray users = new JsonArray();
        for (State.User u : st.users.values()) {
            if (!q.isEmpty() && (q.equals(u.id) || q.equals(u.shortId)
                    || (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(q)))) {
                users.add(user(u));
            }
        }
        JsonObject out = AuthArea.ok(null);
        out.add("users", users);
        return out;
    }

    /** Body {reason, device}: BANNED with the reason; with device, every install id they used too. */
    Object ban(State st, Req r) {
        need(r, "canBan");
        State.User u = target(st, r);
        if ("BANNED".equals(u.status)) throw new Fail(409, "ALREADY_BANNED", u.name + " is already banned");
        JsonObject body = r.json();
        String reason = AuthArea.str(body, "reason", "");
        u.status = "BANNED";
        u.statusReason = reason.isEmpty() ? null : reason;
        if (body.has("device") && body.get("device").getAsBoolean()) {
            Set<String> installs = new LinkedHashSet<>(u.fcmTokens.keySet());
            for (State.Session s : st.sessionsOf(u.id)) installs.add(s.installId);
            for (String id : installs) {
                if (deviceBans.stream().anyMatch(d -> d.installId.equals(id))) continue;
                DeviceBan d = new DeviceBan();
                d.userId = u.id;
                d.installId = id;
                deviceBans.add(d);
            }
        }
        return AuthArea.ok(u.name + " banned");
    }

    /** Body {device}: lifts the ban, and with device the user's device bans; one of them must be there. */
    Object unban(State st, Req r) {
        need(r, "canUnban");
        State.User u = target(st, r);
        JsonObject body = r.json();
        boolean lifted = false;
        if (body.has("device") && body.get("device").getAsBoolean()) {
            lifted = deviceBans.removeIf(d -> d.userId.equals(u.id));
        }
        if ("BANNED".equals(u.status)) {
            u.status = "ACTIVE";
            u.statusReason = null;
            lifted = true;
        }
        if (!lifted) throw new Fail(409, "NOT_BANNED", u.name + " is not banned");
        return AuthArea.ok(u.name + " unbanned");
    }

    static State.User target(State st, Req r) {
        State.User u = st.user(r.param("id"));
        if (u == null) throw new Fail(404, "NOT_FOUND", "No such user");
        return u;
    }

    /** ApiModels.MonitorUser. */
    static JsonObject user(State.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("shortId", u.shortId);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("status", u.status);
        o.addProperty("statusReason", u.statusReason);
        return o;
    }
}
