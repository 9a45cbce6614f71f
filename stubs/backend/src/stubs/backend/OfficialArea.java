/*
 * Stand-in for the app's backend, official inbox area: the messages of the three official channels
 * (SYSTEM, ANNOUNCEMENT, INCOME; seeded from data/official.json), each to everyone or to one user,
 * and when each user last read each channel, from which the summary's unread counts follow.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;

public final class OfficialArea {

    static final String[] CHANNELS = {"SYSTEM", "ANNOUNCEMENT", "INCOME"};

    /** One official message; "to" is a user id, or null for everyone. createdAt is an ISO instant. */
    public static final class Message {
        public String id, channel, to, title, body, imageUrl, createdAt;
    }

    /** Newest last. */
    public final List<Message> messages = new ArrayList<>();
    /** User id → channel → ISO instant of the last read. */
    public final Map<String, Map<String, String>> readAt = new HashMap<>();

    private OfficialArea() {}

    static void register(Backend b) {
        State st = b.state();
        OfficialArea a = new OfficialArea();
        for (JsonElement e : State.data("official").getAsJsonArray("messages")) {
            a.messages.add(Backend.GSON.fromJson(e, Message.class));
        }
        st.official = a;
        b.api("GET", "official/summary", Access.USER, r -> a.summary(r.user.id));
        b.api("GET", "official/{channel}", Access.USER, r -> {
            List<Message> all = a.of(r.user.id, channel(r.param("channel")));
            int page = r.query("page") == null ? 1 : Math.max(1, Integer.parseInt(r.query("page")));
            JsonArray rows = new JsonArray();
            // Newest first, 30 a page.
            for (int i = all.size() - 1 - (page - 1) * 30; i >= 0 && i >= all.size() - page * 30; i--) {
                rows.add(Backend.GSON.toJsonTree(all.get(i)));
            }
            JsonObject out = AuthArea.ok(null);
            out.add("messages", rows);
            return out;
        });
        b.api("POST", "official/{channel}/read", Access.USER, r -> {
            a.readAt.computeIfAbsent(r.user.id, k -> new HashMap<>())
                    .put(channel(r.param("channel")), AuthArea.iso(System.currentTimeMillis()));
            return AuthArea.ok("Marked read");
        });
    }

    private static String channel(String name) {
        for (String c : CHANNELS) if (c.equals(name)) return c;
        throw new Fail(404, "NOT_FOUND", "No such channel");
    }

    /** The channel's messages the user gets, oldest first. */
    List<Message> of(String userId, String channel) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) {
            if (m.channel.equals(channel) && (m.to == null || m.to.equals(userId))) out.add(m);
        }
        return out;
    }

    /** SummaryResponse: per channel its messages since the last read, and the newest one. */
    Object summary(String userId) {
        JsonArray channels = new JsonArray();
        for (String c : CHANNELS) {
            List<Message> all = of(userId, c);
            String read = readAt.getOrDefault(userId, Map.of()).get(c);
            int unread = 0;
            for (Message m : all) if (read == null || Instant.parse(m.createdAt).isAfter(Instant.parse(read))) unread++;
            JsonObject o = new JsonObject();
            o.addProperty("channel", c);
            o.addProperty("unread", unread);
            if (!all.isEmpty()) o.add("last", Backend.GSON.toJsonTree(all.get(all.size() - 1)));
            channels.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("channels", channels);
        return out;
    }
}
