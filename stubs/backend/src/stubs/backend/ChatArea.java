/*
 * Stand-in for the app's backend, chat area: one conversation per pair of users with its messages
 * (text, photo, video and gift lines), pages of older messages before a message id, read marks and
 * unread counts, each user's fee terms for being messaged (data/chat.json; charged in diamonds
 * from the sender to the receiver), chat media uploads (kept here and served under
 * /uploads/chat/). Blocks are BlocksArea's, reports the social area's; users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;

public final class ChatArea {

    /** One line of a conversation; type TEXT, IMAGE, VIDEO or GIFT. The id is "m" + seq. */
    public static final class Message {
        public String id, from, type, text, mediaUrl;
        public long seq, at, readAt;
    }

    /** The conversation of users a and b, messages oldest first. */
    public static final class Conversation {
        public String id, a, b;
        public final List<Message> messages = new ArrayList<>();

        String other(String me) { return me.equals(a) ? b : a; }
    }

    /** What it costs to message a user, in diamonds; media may be turned off. */
    public static final class Fee {
        public long perMessage, image, video;
        public boolean imageEnabled, videoEnabled;
    }

    public final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** Fee terms by user id; users without any have the default ones. */
    public final Map<String, Fee> fees = new HashMap<>();
    public Fee defaultFee;
    /** Uploaded chat media by file name: content type and bytes. */
    final Map<String, Object[]> media = new HashMap<>();
    private long nextSeq = 1, nextConversation = 1;
    private final State st;

    private ChatArea(State st) {
        this.st = st;
    }

    static void register(Backend b) {
        State st = b.state();
        ChatArea a = new ChatArea(st);
        JsonObject seed = State.data("chat");
        a.defaultFee = Backend.GSON.fromJson(seed.get("defaultFee"), Fee.class);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("fees").entrySet()) {
            a.fees.put(e.getKey(), Backend.GSON.fromJson(e.getValue(), Fee.class));
        }
        st.chat = a;
        b.api("GET", "chat/conversations", Access.USER, r -> a.list(r));
        b.api("GET", "chat/unread", Access.USER, r -> {
            JsonObject out = AuthArea.ok(null);
            out.addProperty("unread", a.unread(r.user.id));
            return out;
        });
        b.api("POST", "chat/users/{userId}/open", Access.USER, r -> a.open(r));
        b.api("GET", "chat/conversations/{id}/messages", Access.USER, r -> a.page(a.mine(r), r.user.id,
                r.query("before"), r.query("limit") == null ? 30 : Integer.parseInt(r.query("limit"))));
        b.api("POST", "chat/users/{userId}/messages", Access.USER, r -> a.sendText(r));
        b.api("POST", "chat/conversations/{id}/read", Access.USER, r -> {
            Conversation c = a.mine(r);
            int n = 0;
            for (Message m : c.messages) {
                if (!m.from.equals(r.user.id) && m.readAt == 0) { m.readAt = System.currentTimeMillis(); n++; }
            }
            return AuthArea.ok(n + " read");
        });
        b.api("DELETE", "chat/messages/{id}", Access.USER, r -> a.delete(r));
        b.api("POST", "chat/media", Access.USER, r -> a.upload(r));
        b.api("POST", "chat/users/{userId}/media", Access.USER, r -> a.sendMedia(r));
        b.page("GET", "/uploads/chat/{name}", r -> {
            Object[] file = a.media.get(r.param("name"));
            if (file == null) throw new Fail(404, "NOT_FOUND", "No such file");
            return new Reply(200, (String) file[0], (byte[]) file[1]);
        });
    }

    // ─── state ────────────────────────────────────────────────────────────────

    /** The conversation of the two users, made when asked to and none exists. */
    public Conversation between(String a, String b, boolean make) {
        for (Conversation c : conversations.values()) {
            if ((c.a.equals(a) && c.b.equals(b)) || (c.a.equals(b) && c.b.equals(a))) return c;
        }
        if (!make) return null;
        Conversation c = new Conversation();
        c.id = "c" + nextConversation++;
        c.a = a;
        c.b = b;
        conversations.put(c.id, c);
        return c;
    }

    /** Adds a line from one user to another (the gifts area, and tests, post through here too). */
    public Message post(String from, String to, String type, String text, String mediaUrl, long at) {
        synchronized (st) {
            Message m = new Message();
            m.seq = nextSeq++;
            m.id = "m" + m.seq;
            m.from = from;
            m.type = type;
            m.text = text;
            m.mediaUrl = mediaUrl;
            m.at = at;
            between(from, to, true).messages.add(m);
            return m;
        }
    }

    /** Messages to the user not read yet, over all conversations. */
    public int unread(String userId) {
        synchronized (st) {
            int n = 0;
            for (Conversation c : conversations.values()) n += unreadIn(c, userId);
            return n;
        }
    }

    private static int unreadIn(Conversation c, String userId) {
        if (!c.a.equals(userId) && !c.b.equals(userId)) return 0;
        int n = 0;
        for (Message m : c.messages) if (!m.from.equals(userId) && m.readAt == 0) n++;
        return n;
    }

    Fee feeOf(String userId) {
        return fees.getOrDefault(userId, defaultFee);
    }

    // ─── handlers ─────────────────────────────────────────────────────────────

    /** ChatListResponse: conversations with any message, latest first, 20 a page. */
    Object list(Req r) {
        String me = r.user.id;
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if ((c.a.equals(me) || c.b.equals(me)) && !c.messages.isEmpty()) mine.add(c);
        }
        mine.sort(Comparator.comparingLong((Conversation c) -> last(c).at)
                .thenComparingLong(c -> last(c).seq).reversed());
        int page = r.query("page") == null ? 1 : Math.max(1, Integer.parseInt(r.query("page")));
        JsonArray rows = new JsonArray();
        for (Conversation c : mine.subList(Math.min(mine.size(), (page - 1) * 20), Math.min(mine.size(), page * 20))) {
            Message m = last(c);
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.add("peer", peer(st.user(c.other(me)), me));
            o.addProperty("lastMessage", m.text);
            o.addProperty("lastMessageAt", AuthArea.iso(m.at));
            o.addProperty("lastFromMe", m.from.equals(me));
            o.addProperty("unread", unreadIn(c, me));
            rows.add(o);
        }
        JsonObject out = AuthArea.ok(null);
        out.add("conversations", rows);
        out.addProperty("total", mine.size());
        return out;
    }

    private static Message last(Conversation c) {
        return c.messages.get(c.messages.size() - 1);
    }

    /** ChatOpenResponse: the conversation (made if new), the peer, their fee terms, the newest page. */
    Object open(Req r) {
        State.User peer = user(r.param("userId"));
        Conversation c = between(r.user.id, peer.id, true);
        JsonObject out = AuthArea.ok(null);
        out.addProperty("conversationId", c.id);
        out.add("peer", peer(peer, r.user.id));
        out.add("fee", Backend.GSON.toJsonTree(fee(peer.id.equals(r.user.id) ? null : feeOf(peer.id))));
        out.add("messages", page(c, r.user.id, null, 30));
        return out;
    }

    /** ChatFee: amounts as strings; no terms (chatting with yourself) cost nothing and allow media. */
    private static Map<String, Object> fee(Fee f) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("perMessage", String.valueOf(f == null ? 0 : f.perMessage));
        o.put("imageEnabled", f == null || f.imageEnabled);
        o.put("image", String.valueOf(f == null ? 0 : f.image));
        o.put("videoEnabled", f == null || f.videoEnabled);
        o.put("video", String.valueOf(f == null ? 0 : f.video));
        return o;
    }

    /** ChatMessagesResponse: up to limit lines before the message "before" (newest when null), oldest first. */
    JsonObject page(Conversation c, String viewer, String before, int limit) {
        long cut;
        try {
            cut = before == null ? Long.MAX_VALUE : Long.parseLong(before.substring(1));
        } catch (RuntimeException e) {
            throw new Fail(400, "BAD_REQUEST", "Bad message id");
        }
        List<Message> older = new ArrayList<>();
        for (Message m : c.messages) if (m.seq < cut) older.add(m);
        JsonArray lines = new JsonArray();
        for (Message m : older.subList(Math.max(0, older.size() - limit), older.size())) lines.add(line(m, viewer));
        JsonObject out = AuthArea.ok(null);
        out.add("messages", lines);
        return out;
    }

    /** ChatLine as the viewer sees it. */
    private static JsonObject line(Message m, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("type", m.type);
        o.addProperty("text", m.text);
        o.addProperty("mediaUrl", m.mediaUrl);
        o.addProperty("mine", m.from.equals(viewer));
        o.addProperty("createdAt", AuthArea.iso(m.at));
        o.addProperty("readAt", AuthArea.iso(m.readAt));
        return o;
    }

    /** ChatPeer. Online means active in the last five minutes. */
    private static JsonObject peer(State.User u, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("avatarUrl", u.avatarUrl);
        o.addProperty("country", u.country);
        o.addProperty("verified", u.verified);
        o.addProperty("online", System.currentTimeMillis() - u.lastActiveAt < 5 * 60_000L);
        o.addProperty("isMe", u.id.equals(viewer));
        o.addProperty("lastActiveAt", AuthArea.iso(u.lastActiveAt));
        return o;
    }

    /** The conversation named by the path, when the caller is in it. */
    private Conversation mine(Req r) {
        Conversation c = conversations.get(r.param("id"));
        if (c == null || (!c.a.equals(r.user.id) && !c.b.equals(r.user.id))) {
            throw new Fail(404, "NOT_FOUND", "No such conversation");
        }
        return c;
    }

    private State.User user(String id) {
        State.User u = st.user(id);
        if (u == null) throw new Fail(404, "USER_NOT_FOUND", "User not found");
        return u;
    }

    /** SendMessageResponse; a paid text moves the peer's fee from the sender to the peer. */
    Object sendText(Req r) {
        String text = AuthArea.str(r.json(), "text", "").trim();
        if (text.isEmpty()) throw new Fail(400, "BAD_REQUEST", "Message is empty");
        State.User peer = user(r.param("userId"));
        long cost = peer.id.equals(r.user.id) ? 0 : feeOf(peer.id).perMessage;
        Message m = deliver(r.user, peer, "TEXT", text, null, cost);
        JsonObject out = AuthArea.ok(null);
        out.addProperty("conversationId", between(r.user.id, peer.id, false).id);
        out.add("message", line(m, r.user.id));
        return out;
    }

    /** SendMediaResponse for an uploaded IMAGE or VIDEO, when the peer takes that kind. */
    Object sendMedia(Req r) {
        JsonObject body = r.json();
        String type = AuthArea.str(body, "type", "");
        String url = AuthArea.str(body, "mediaUrl", null);
        if (!type.equals("IMAGE") && !type.equals("VIDEO") || url == null) {
            throw new Fail(400, "BAD_REQUEST", "A photo or video URL is required");
        }
        State.User peer = user(r.param("userId"));
        boolean self = peer.id.equals(r.user.id);
        Fee f = feeOf(peer.id);
        if (!self && !(type.equals("IMAGE") ? f.imageEnabled : f.videoEnabled)) {
            throw new Fail(403, "MEDIA_DISABLED",
                    "This user doesn't take " + (type.equals("IMAGE") ? "photos" : "videos"));
        }
        long cost = self ? 0 : type.equals("IMAGE") ? f.image : f.video;
        deliver(r.user, peer, type, type.equals("IMAGE") ? "[Photo]" : "[Video]", url, cost);
        JsonObject out = AuthArea.ok(null);
        out.addProperty("charged", String.valueOf(cost));
        return out;
    }

    /** Checks blocks and the sender's diamonds, moves the cost, then posts the line. */
    private Message deliver(State.User from, State.User to, String type, String text, String url, long cost) {
        if (st.blocks.chatBlocked(from.id, to.id)) {
            throw new Fail(403, "BLOCKED", "You can't message this user");
        }
        if (from.wallet("DIAMOND") < cost) throw new Fail(402, "INSUFFICIENT_DIAMONDS", "Not enough diamonds");
        from.wallets.put("DIAMOND", from.wallet("DIAMOND") - cost);
        to.wallets.put("DIAMOND", to.wallet("DIAMOND") + cost);
        return post(from.id, to.id, type, text, url, System.currentTimeMillis());
    }

    /** Only the sender deletes a message. */
    Object delete(Req r) {
        for (Conversation c : conversations.values()) {
            for (Message m : c.messages) {
                if (!m.id.equals(r.param("id"))) continue;
                if (!m.from.equals(r.user.id)) {
                    throw new Fail(403, "FORBIDDEN", "Only your own messages can be deleted");
                }
                c.messages.remove(m);
                return AuthArea.ok("Message deleted");
            }
        }
        throw new Fail(404, "NOT_FOUND", "No such message");
    }

    /** ChatMediaUpload: the multipart "file" part, a photo or a video, kept and served back. */
    Object upload(Req r) {
        String type = r.header("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new Fail(400, "BAD_REQUEST", "Multipart body expected");
        // ISO-8859-1 maps bytes to chars one to one, so the file's bytes come back unchanged.
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"file\"")) continue;
            String head = part.substring(0, split).toLowerCase();
            int ct = head.indexOf("content-type:");
            String mime = ct < 0 ? "" : head.substring(ct + 13).split("\r\n")[0].trim();
            if (!mime.startsWith("image/") && !mime.startsWith("video/")) {
                throw new Fail(400, "BAD_FILE", "Only photos and videos can be sent");
            }
            byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = "f" + (media.size() + 1) + (mime.startsWith("video/") ? ".mp4" : ".jpg");
            media.put(name, new Object[]{mime, data});
            JsonObject out = AuthArea.ok(null);
            out.addProperty("url", st.baseUrl + "uploads/chat/" + name);
            out.addProperty("type", mime.startsWith("video/") ? "VIDEO" : "IMAGE");
            return out;
        }
        throw new Fail(400, "BAD_REQUEST", "No file part");
    }
}
