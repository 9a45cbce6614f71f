// Stands in for the servers behind the LiveKit, Agora RTC and Agora RTM clients (stubs/sdk): one
// in-process registry of channels. Clients in one JVM that join the same channel see each other
// come and go, see each other's published state change, and get each other's data. No media
// flows, and tokens are taken as given. The network's part (a dropped link) is played by drop().
package stubs.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Channels {

    /** One client in a channel. Calls come on the thread of the client that caused them. */
    public interface Member {
        String id();

        void joined(Member other);

        void left(Member other);

        /** The other member's published state (tracks, role, metadata) changed. */
        void changed(Member other);

        void received(Member from, String topic, byte[] data);

        /** The link to the server dropped; recovered tells whether it came back. */
        void dropped(boolean recovered);
    }

    private static final Map<String, List<Member>> channels = new HashMap<>();

    private Channels() {}

    /** Adds the member and tells the others; returns those already there. */
    public static List<Member> join(String channel, Member m) {
        List<Member> others;
        synchronized (channels) {
            List<Member> list = channels.computeIfAbsent(channel, k -> new ArrayList<>());
            others = new ArrayList<>(list);
            list.add(m);
        }
        for (Member o : others) o.joined(m);
        return others;
    }

    public static void leave(String channel, Member m) {
        List<Member> others;
        synchronized (channels) {
            List<Member> list = channels.get(channel);
            if (list == null || !list.remove(m)) return;
            if (list.isEmpty()) channels.remove(channel);
            others = new ArrayList<>(list);
        }
        for (Member o : others) o.left(m);
    }

    public static void changed(String channel, Member m) {
        for (Member o : members(channel)) if (o != m) o.changed(m);
    }

    /** Data to every other member, or only to those named in {@code to} when it is not empty. */
    public static void send(String channel, Member from, String topic, byte[] data, Collection<String> to) {
        for (Member o : members(channel)) {
            if (o != from && (to == null || to.isEmpty() || to.contains(o.id()))) o.received(from, topic, data);
        }
    }

    public static List<Member> members(String channel) {
        synchronized (channels) {
            List<Member> list = channels.get(channel);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** The network drops the link of the member with that id; it comes back when recovered. */
    public static void drop(String channel, String id, boolean recovered) {
        for (Member m : members(channel)) if (m.id().equals(id)) m.dropped(recovered);
    }
}
