/*
 * Stand-in for the app's backend, levels area (network.LevelApi: levels/me). Each user's totals by
 * level source (seeded from data/levels.json; the leaderboard area adds the gifts each user sends
 * and receives), the ladder each source climbs, and from them the user's tier, the next tier and
 * what is left to reach it. A role picks the source (data/levels.json "roles"); any other user
 * climbs by "MAX", the higher of top-ups and gifts sent. Users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import stubs.backend.Backend.Access;

public final class LevelsArea {

    /** Level source by role. */
    final Map<String, String> sourceOfRole = new HashMap<>();
    /** Ladder name by level source. */
    final Map<String, String> ladderOf = new HashMap<>();
    /** Tiers in ApiModels.LevelTier's keys, lowest first, by ladder name. */
    final Map<String, JsonArray> ladders = new HashMap<>();
    /** Totals by user id, then source (TOPUP, GIFT_SENT, GIFT_RECEIVED, AGENCY_EARNING, ...). */
    public final Map<String, Map<String, Long>> totals = new HashMap<>();

    private LevelsArea() {}

    static void register(Backend b) {
        State st = b.state();
        LevelsArea a = new LevelsArea();
        JsonObject seed = State.data("levels");
        seed.getAsJsonObject("roles").entrySet().forEach(e -> a.sourceOfRole.put(e.getKey(), e.getValue().getAsString()));
        seed.getAsJsonObject("ladderOf").entrySet().forEach(e -> a.ladderOf.put(e.getKey(), e.getValue().getAsString()));
        seed.getAsJsonObject("ladders").entrySet().forEach(e -> a.ladders.put(e.getKey(), e.getValue().getAsJsonArray()));
        for (Map.Entry<String, JsonElement> u : seed.getAsJsonObject("totals").entrySet()) {
            for (Map.Entry<String, JsonElement> t : u.getValue().getAsJsonObject().entrySet()) {
                a.add(u.getKey(), t.getKey(), t.getValue().getAsLong());
            }
        }
        st.levels = a;
        b.api("GET", "levels/me", Access.USER, r -> a.mine(r.user));
    }

    public void add(String userId, String source, long amount) {
        totals.computeIfAbsent(userId, k -> new HashMap<>()).merge(source, amount, Long::sum);
    }

    public String source(State.User u) {
        return sourceOfRole.getOrDefault(u.role, "MAX");
    }

    /** The total the user's source counts; MAX is the higher of top-ups and gifts sent. */
    public long total(State.User u) {
        Map<String, Long> t = totals.getOrDefault(u.id, Map.of());
        String source = source(u);
        if (source.equals("MAX")) return Math.max(t.getOrDefault("TOPUP", 0L), t.getOrDefault("GIFT_SENT", 0L));
        return t.getOrDefault(source, 0L);
    }

    /** The highest tier whose threshold the total reaches (0: none yet). */
    public int tier(State.User u) {
        JsonObject t = reached(u);
        return t == null ? 0 : t.get("tier").getAsInt();
    }

    private JsonArray ladder(State.User u) {
        return ladders.get(ladderOf.get(source(u)));
    }

    private JsonObject reached(State.User u) {
        JsonObject out = null;
        for (JsonElement e : ladder(u)) {
            if (e.getAsJsonObject().get("threshold").getAsLong() <= total(u)) out = e.getAsJsonObject();
        }
        return out;
    }

    /** ApiModels.MyLevelResponse. */
    JsonObject mine(State.User u) {
        long total = total(u);
        JsonObject at = reached(u);
        JsonObject next = null;
        for (JsonElement e : ladder(u)) {
            JsonObject t = e.getAsJsonObject();
            if (next == null && t.get("threshold").getAsLong() > total) {
                next = new JsonObject();
                next.add("tier", t.get("tier"));
                next.add("name", t.get("name"));
                next.add("threshold", t.get("threshold"));
                next.addProperty("remaining", String.valueOf(t.get("threshold").getAsLong() - total));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("source", source(u));
        out.addProperty("total", String.valueOf(total));
        out.addProperty("tier", at == null ? 0 : at.get("tier").getAsInt());
        if (at != null) {
            out.add("name", at.get("name"));
            out.add("color", at.get("color"));
            out.add("iconUrl", at.get("iconUrl"));
        }
        out.addProperty("ladder", ladderOf.get(source(u)));
        out.add("next", next);
        out.add("tiers", ladder(u));
        return out;
    }
}
