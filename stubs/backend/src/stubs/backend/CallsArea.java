/*
 * Stand-in for the app's backend, calls area: 1:1 paid calls (calls/can/{userId}, calls/start,
 * calls/current, calls/{id}/accept | hang-up | ping) with their state (RINGING, ACTIVE, ENDED).
 * The caller pays ratePerMin diamonds (data/calls.json) for each started minute, charged on ping
 * and moved to the callee's DIAMOND wallet; a ping the payer can't cover ends the call. The backend
 * can't reach a device, so the pushes it would send (call_incoming, call_accepted, call_ended) go
 * to a per-user outbox that a run or test delivers as the push service would. Users come from State.
 */
package stubs.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;

public final class CallsArea {

    public static final class CallState {
        public String id, caller, callee, status;
        /** Millis when accepted (0 while ringing). */
        public long startedAt;
        public int minutesBilled;
    }

    public final Map<String, CallState> calls = new LinkedHashMap<>();
    /** Pushes for each user id, oldest first: the RemoteMessage data. */
    public final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
    public final long ratePerMin;
    private final JsonObject seed;
    private final State st;

    private CallsArea(State st, JsonObject seed) {
        this.st = st;
        this.seed = seed;
        this.ratePerMin = seed.get("ratePerMin").getAsLong();
    }

    static void register(Backend b) {
        State st = b.state();
        CallsArea a = new CallsArea(st, State.data("calls"));
        st.calls = a;
        b.api("GET", "calls/can/{userId}", Access.USER, r -> a.can(r.user, a.peer(r.param("userId"))));
        b.api("POST", "calls/start", Access.USER, r -> {
            CallState c = a.ring(r.user.id, a.peer(ScreensArea.form(r.text()).get("peerId")).id);
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("call", a.view(c, r.user.id));
            return out;
        });
        b.api("GET", "calls/current", Access.USER, r -> {
            CallState c = a.current(r.user.id);
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            if (c != null) out.add("call", a.view(c, r.user.id));
            return out;
        });
        b.api("POST", "calls/{id}/accept", Access.USER, r -> {
            CallState c = a.accept(r.param("id"), r.user.id);
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("call", a.view(c, r.user.id));
            return out;
        });
        b.api("POST", "calls/{id}/hang-up", Access.USER, r -> status(a.hangUp(r.param("id"), r.user.id)));
        b.api("POST", "calls/{id}/ping", Access.USER, r -> status(a.ping(r.param("id"), r.user.id)));
    }

    /** A user by id or short id. */
    State.User peer(String id) {
        State.User u = st.user(id);
        if (u == null) for (State.User x : st.users.values()) if (x.shortId.equals(id)) u = x;
        if (u == null) throw new Fail(404, "USER_NOT_FOUND", "User not found");
        return u;
    }

    Object can(State.User me, State.User peer) {
        JsonObject out = new JsonObject();
        boolean busy = current(peer.id) != null || current(me.id) != null;
        out.addProperty("success", true);
        out.addProperty("canCall", !me.id.equals(peer.id) && !busy);
        if (me.id.equals(peer.id)) out.addProperty("reason", "You can't call yourself");
        else if (busy) out.addProperty("reason", "User is busy");
        out.addProperty("ratePerMin", String.valueOf(ratePerMin));
        out.addProperty("affordableMinutes", me.wallet("DIAMOND") / ratePerMin);
        out.addProperty("iPay", true);
        return out;
    }

    /** Starts a call from caller to callee and records the callee's call_incoming push. */
    public CallState ring(String caller, String callee) {
        State.User me = st.user(caller), peer = st.user(callee);
        if (current(peer.id) != null || current(me.id) != null) throw new Fail(409, "BUSY", "User is busy");
        if (me.wallet("DIAMOND") < ratePerMin) throw new Fail(402, "LOW_BALANCE", "Not enough diamonds");
        CallState c = new CallState();
        c.id = "call-" + (calls.size() + 1);
        c.caller = me.id;
        c.callee = peer.id;
        c.status = "RINGING";
        calls.put(c.id, c);
        Map<String, String> push = push("call_incoming", c);
        push.put("callerName", me.name);
        push.put("callerAvatar", me.avatarUrl);
        return c;
    }

    /** The user's call that hasn't ended, or null. */
    public CallState current(String userId) {
        for (CallState c : calls.values()) {
            if (!"ENDED".equals(c.status) && (c.caller.equals(userId) || c.callee.equals(userId))) return c;
        }
        return null;
    }

    public CallState accept(String id, String by) {
        CallState c = mine(id, by);
        if (!"RINGING".equals(c.status) || !c.callee.equals(by)) throw new Fail(409, "NOT_RINGING", "Call is not ringing");
        c.status = "ACTIVE";
        c.startedAt = System.currentTimeMillis();
        push("call_accepted", c);
        return c;
    }

    public String hangUp(String id, String by) {
        CallState c = mine(id, by);
        if (!"ENDED".equals(c.status)) end(c);
        return c.status;
    }

    /** Charges each started minute not billed yet; ends the call when the payer can't cover it. */
    public String ping(String id, String by) {
        CallState c = mine(id, by);
        if (!"ACTIVE".equals(c.status)) return c.status;
        int due = (int) ((System.currentTimeMillis() - c.startedAt) / 60_000L) + 1;
        State.User payer = st.user(c.caller), earner = st.user(c.callee);
        while (c.minutesBilled < due) {
            if (payer.wallet("DIAMOND") < ratePerMin) { end(c); break; }
            payer.wallets.put("DIAMOND", payer.wallet("DIAMOND") - ratePerMin);
            earner.wallets.put("DIAMOND", earner.wallet("DIAMOND") + ratePerMin);
            c.minutesBilled++;
        }
        return c.status;
    }

    /** Takes the pushes waiting for that user. */
    public List<Map<String, String>> takePushes(String userId) {
        List<Map<String, String>> out = outbox.remove(userId);
        return out == null ? new ArrayList<>() : out;
    }

    private void end(CallState c) {
        c.status = "ENDED";
        push("call_ended", c);
    }

    /** Records the push for the other party of the call (both for call_ended) and returns its data. */
    private Map<String, String> push(String type, CallState c) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("callId", c.id);
        if (!"call_accepted".equals(type)) outbox.computeIfAbsent(c.callee, k -> new ArrayList<>()).add(data);
        if (!"call_incoming".equals(type)) outbox.computeIfAbsent(c.caller, k -> new ArrayList<>()).add(data);
        return data;
    }

    private CallState mine(String id, String by) {
        CallState c = calls.get(id);
        if (c == null || !(c.caller.equals(by) || c.callee.equals(by))) throw new Fail(404, "NOT_FOUND", "Call not found");
        return c;
    }

    /** CallModels.Call as this user sees it. */
    JsonObject view(CallState c, String me) {
        boolean outgoing = c.caller.equals(me);
        State.User peer = st.user(outgoing ? c.callee : c.caller);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("status", c.status);
        o.addProperty("ratePerMin", String.valueOf(ratePerMin));
        o.addProperty("iPay", outgoing);
        o.addProperty("outgoing", outgoing);
        o.addProperty("minutesBilled", c.minutesBilled);
        o.addProperty("peerUid", uid(peer));
        o.add("me", face(st.user(me)));
        o.add("peer", face(peer));
        JsonObject agora = new JsonObject();
        agora.addProperty("appId", seed.get("appId").getAsString());
        agora.addProperty("channelName", c.id);
        agora.addProperty("token", c.id + ":" + me);
        agora.addProperty("uid", uid(st.user(me)));
        agora.addProperty("provider", seed.get("provider").getAsString());
        agora.addProperty("role", "publisher");
        o.add("agora", agora);
        return o;
    }

    /** The media uid: the numeric short id. */
    public static int uid(State.User u) { return Integer.parseInt(u.shortId); }

    private static JsonObject face(State.User u) {
        JsonObject f = new JsonObject();
        f.addProperty("id", u.id);
        f.addProperty("name", u.name);
        f.addProperty("avatarUrl", u.avatarUrl);
        return f;
    }

    private static JsonObject status(String s) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("status", s);
        return out;
    }
}
