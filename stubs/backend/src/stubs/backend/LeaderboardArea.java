/*
 * Stand-in for the app's backend, leaderboard area (network.LeaderboardApi: leaderboard/gifters,
 * hosts, agencies, rewardable-gifters, rewardable-hosts). Each month's tallies per user (diamonds
 * sent and received, live time and live days) are kept here, the current month's seeded from
 * data/leaderboard.json; each gift the gift area answers on "gifts/send" adds to them and to the
 * senders' and receivers' level totals (LevelsArea). Boards rank the current month: top three,
 * then the rest. Agencies rank by their hosts' gifts received; the rewardable boards hold those
 * past the seed's thresholds. Users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Access;

public final class LeaderboardArea {

    /** One user's month. */
    public static final class Tally {
        public long sent, received, liveSeconds;
        public int liveDays;
    }

    /** Tallies by month ("2025-05"), then user id. */
    public final Map<String, Map<String, Tally>> months = new HashMap<>();
    /** Host ids by agency owner id. */
    public final Map<String, List<String>> agencies = new HashMap<>();
    long rewardGifters, rewardHosts;
    int rewardHostDays;
    private State st;

    private LeaderboardArea() {}

    static void register(Backend b) {
        LeaderboardArea a = new LeaderboardArea();
        a.st = b.state();
        JsonObject seed = State.data("leaderboard");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("tallies").entrySet()) {
            a.month().put(e.getKey(), Backend.GSON.fromJson(e.getValue(), Tally.class));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("agencies").entrySet()) {
            List<String> hosts = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(h -> hosts.add(h.getAsString()));
            a.agencies.put(e.getKey(), hosts);
        }
        JsonObject rewards = seed.getAsJsonObject("rewards");
        a.rewardGifters = rewards.get("gifters").getAsLong();
        a.rewardHosts = rewards.get("hosts").getAsLong();
        a.rewardHostDays = rewards.get("hostDays").getAsInt();
        a.st.leaderboard = a;
        b.api("GET", "leaderboard/gifters", Access.USER, r -> a.board(a.gifters(0)));
        b.api("GET", "leaderboard/hosts", Access.USER, r -> a.board(a.hosts(0, 0)));
        b.api("GET", "leaderboard/agencies", Access.USER, r -> a.board(a.agencies()));
        b.api("GET", "leaderboard/rewardable-gifters", Access.USER, r -> a.board(a.gifters(a.rewardGifters)));
        b.api("GET", "leaderboard/rewardable-hosts", Access.USER,
                r -> a.board(a.hosts(a.rewardHosts, a.rewardHostDays)));
        b.after((r, out) -> {
            if (r.method.equals("POST") && r.path.equals(Backend.API + "gifts/send")) a.gift(r.user, out);
        });
    }

    Map<String, Tally> month() {
        return months.computeIfAbsent(YearMonth.now(ZoneOffset.UTC).toString(), k -> new HashMap<>());
    }

    Tally tally(String userId) {
        return month().computeIfAbsent(userId, k -> new Tally());
    }

    /** GiftModels.SendResponse: totalDiamond from the sender, shared by the receivers (ids or short ids). */
    void gift(State.User sender, Object out) {
        JsonObject o = Backend.GSON.toJsonTree(out).getAsJsonObject();
        if (o.has("duplicated") && o.get("duplicated").getAsBoolean() || !o.has("receivers") || !o.has("totalDiamond")) {
            return;
        }
        long total = o.get("totalDiamond").getAsLong();
        List<State.User> to = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("receivers")) {
            for (State.User u : st.users.values()) {
                if (e.getAsString().equals(u.id) || e.getAsString().equals(u.shortId)) to.add(u);
            }
        }
        tally(sender.id).sent += total;
        st.levels.add(sender.id, "GIFT_SENT", total);
        for (State.User u : to) {
            tally(u.id).received += total / to.size();
            st.levels.add(u.id, "GIFT_RECEIVED", total / to.size());
        }
    }

    /** Entries of users who sent at least min (and any). */
    List<JsonObject> gifters(long min) {
        List<JsonObject> rows = new ArrayList<>();
        month().forEach((id, t) -> {
            if (t.sent > 0 && t.sent >= min) rows.add(entry(st.user(id), t.sent));
        });
        return rows;
    }

    /** Entries of hosts who received at least min on at least days live days. */
    List<JsonObject> hosts(long min, int days) {
        List<JsonObject> rows = new ArrayList<>();
        for (State.User u : st.users.values()) {
            Tally t = month().getOrDefault(u.id, new Tally());
            if (!"HOST".equals(u.role) || t.received < min || t.liveDays < days) continue;
            JsonObject e = entry(u, t.received);
            e.addProperty("days", t.liveDays);
            e.addProperty("durationSeconds", t.liveSeconds);
            rows.add(e);
        }
        return rows;
    }

    List<JsonObject> agencies() {
        List<JsonObject> rows = new ArrayList<>();
        agencies.forEach((owner, hosts) -> {
            long sum = 0;
            for (String h : hosts) sum += month().getOrDefault(h, new Tally()).received;
            JsonObject e = entry(st.user(owner), sum);
            e.addProperty("members", hosts.size());
            rows.add(e);
        });
        return rows;
    }

    /** LeaderboardModels.Entry without its rank. */
    JsonObject entry(State.User u, long value) {
        JsonObject e = new JsonObject();
        e.addProperty("name", u.name);
        e.addProperty("avatar", u.avatarUrl);
        e.addProperty("value", String.valueOf(value));
        e.addProperty("userId", u.id);
        e.addProperty("publicId", u.shortId);
        e.addProperty("level", st.levels.tier(u));
        return e;
    }

    /** LeaderboardModels.Response: ranked by value, the first three on top. */
    JsonObject board(List<JsonObject> rows) {
        rows.sort(Comparator.comparingLong((JsonObject e) -> e.get("value").getAsLong()).reversed());
        JsonObject out = new JsonObject();
        out.addProperty("month", YearMonth.now(ZoneOffset.UTC).toString());
        JsonArray top = new JsonArray();
        JsonArray list = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).addProperty("rank", i + 1);
            (i < 3 ? top : list).add(rows.get(i));
        }
        out.add("top", top);
        out.add("list", list);
        return out;
    }
}
