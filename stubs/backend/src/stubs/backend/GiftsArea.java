/*
 * Stand-in for the app's backend, gifts area: the gift catalog (seeded from data/gifts.json; its
 * art is made here: a small coloured PNG per gift, and a small deflated blob for SVGA gifts, served
 * under /gifts/files/), and sending a gift in any context (INBOX, rooms): the sender's diamonds go
 * down by price x quantity per receiver, each receiver's go up by their share, every send is kept
 * (the rooms count from it), a repeated clientRef is answered as a duplicate without a second
 * charge, an INBOX gift becomes a GIFT line in the chat, and a room's (LIVE, VOICE) goes to the
 * rooms area (earnings, totals, PK score, ticker). Users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;

public final class GiftsArea {

    /** A catalog gift; assetType STATIC or SVGA; color paints its made-up art. */
    public static final class Gift {
        public int id, categoryId, sortOrder;
        public String name, assetType, color;
        public long price;
    }

    public static final class Category {
        public int id, sortOrder;
        public String name, slug;
    }

    /** One gift to one receiver; diamonds is what the receiver got. */
    public static final class Sent {
        public String from, to, context, contextId, clientRef;
        public int giftId, quantity;
        public long diamonds, at;
    }

    public long version;
    public final List<Category> categories = new ArrayList<>();
    public final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    public final List<Sent> sent = new ArrayList<>();
    private final State st;

    private GiftsArea(State st) {
        this.st = st;
    }

    static void register(Backend b) {
        State st = b.state();
        GiftsArea a = new GiftsArea(st);
        JsonObject seed = State.data("gifts");
        a.version = seed.get("version").getAsLong();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            a.categories.add(Backend.GSON.fromJson(e, Category.class));
        }
        for (JsonElement e : seed.getAsJsonArray("gifts")) {
            Gift g = Backend.GSON.fromJson(e, Gift.class);
            a.gifts.put(g.id, g);
        }
        st.gifts = a;
        b.api("GET", "gifts", Access.USER, r -> a.catalog());
        b.api("POST", "gifts/send", Access.USER, r -> a.send(r));
        b.page("GET", "/gifts/files/{name}", r -> a.file(r.param("name")));
    }

    /** Catalog: categories by sortOrder, each with its gifts by sortOrder. */
    Object catalog() {
        JsonArray cats = new JsonArray();
        categories.stream().sorted((x, y) -> x.sortOrder - y.sortOrder).forEach(c -> {
            JsonObject o = Backend.GSON.toJsonTree(c).getAsJsonObject();
            JsonArray list = new JsonArray();
            gifts.values().stream().filter(g -> g.categoryId == c.id).sorted((x, y) -> x.sortOrder - y.sortOrder)
                    .forEach(g -> list.add(json(g)));
            o.add("gifts", list);
            cats.add(o);
        });
        JsonObject out = AuthArea.ok(null);
        out.addProperty("version", version);
        out.add("categories", cats);
        return out;
    }

    /** GiftModels.Gift with its URLs on this backend. */
    JsonObject json(Gift g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        for (Category c : categories) if (c.id == g.categoryId) o.addProperty("category", c.name);
        o.addProperty("thumbnailUrl", st.baseUrl + "gifts/files/" + g.id + ".png");
        o.addProperty("assetUrl", st.baseUrl + "gifts/files/" + g.id + ("SVGA".equals(g.assetType) ? ".svga" : ".png"));
        o.addProperty("assetType", g.assetType);
        o.addProperty("price", g.price);
        o.addProperty("categoryId", g.categoryId);
        o.addProperty("sortOrder", g.sortOrder);
        return o;
    }

    /** SendRequest → SendResponse. */
    Object send(Req r) {
        JsonObject body = r.json();
        Gift g = gifts.get(body.has("giftId") ? body.get("giftId").getAsInt() : -1);
        if (g == null) throw new Fail(404, "GIFT_NOT_FOUND", "Gift not found");
        int quantity = body.has("quantity") ? body.get("quantity").getAsInt() : 1;
        String context = AuthArea.str(body, "context", "");
        String contextId = AuthArea.str(body, "contextId", null);
        String ref = AuthArea.str(body, "clientRef", null);
        List<State.User> to = new ArrayList<>();
        if (body.has("receivers")) {
            for (JsonElement e : body.getAsJsonArray("receivers")) {
                State.User u = st.user(e.getAsString());
                if (u == null) throw new Fail(404, "USER_NOT_FOUND", "Receiver not found");
                to.add(u);
            }
        }
        if (to.isEmpty() || quantity < 1) throw new Fail(400, "BAD_REQUEST", "Pick a receiver and a quantity");
        long each = g.price * quantity;
        boolean duplicated = ref != null
                && sent.stream().anyMatch(s -> ref.equals(s.clientRef) && s.from.equals(r.user.id));
        if (!duplicated) {
            for (State.User u : to) {
                if (context.equals("INBOX") && st.blocks.chatBlocked(r.user.id, u.id)) {
                    throw new Fail(403, "BLOCKED", "You can't send gifts to this user");
                }
            }
            if (r.user.wallet("DIAMOND") < each * to.size()) {
                throw new Fail(402, "INSUFFICIENT_DIAMONDS", "Not enough diamonds");
            }
            r.user.wallets.put("DIAMOND", r.user.wallet("DIAMOND") - each * to.size());
            for (State.User u : to) {
                u.wallets.put("DIAMOND", u.wallet("DIAMOND") + each);
                Sent s = new Sent();
                s.from = r.user.id;
                s.to = u.id;
                s.context = context;
                s.contextId = contextId;
                s.clientRef = ref;
                s.giftId = g.id;
                s.quantity = quantity;
                s.diamonds = each;
                s.at = System.currentTimeMillis();
                sent.add(s);
                if (context.equals("INBOX")) {
                    st.chat.post(r.user.id, u.id, "GIFT", "Sent " + g.name + " x" + quantity,
                            st.baseUrl + "gifts/files/" + g.id + ".png", s.at);
                }
            }
            if ((context.equals("LIVE") || context.equals("VOICE")) && contextId != null) {
                st.rooms.gifted(contextId, r.user, to, each);
            }
        }
        JsonObject out = AuthArea.ok(null);
        out.addProperty("balance", String.valueOf(r.user.wallet("DIAMOND")));
        out.add("gift", json(g));
        out.addProperty("quantity", quantity);
        out.addProperty("hostGain", String.valueOf(each));
        out.addProperty("totalDiamond", each * to.size());
        JsonArray ids = new JsonArray();
        to.forEach(u -> ids.add(u.id));
        out.add("receivers", ids);
        out.addProperty("duplicated", duplicated);
        return out;
    }

    /** A gift's art, made from its colour: "ID.png" a 32 px square, "ID.svga" a deflated blob. */
    Object file(String name) throws Exception {
        int dot = name.indexOf('.');
        Gift g = dot < 0 ? null : gifts.get(Integer.parseInt(name.substring(0, dot)));
        if (g == null) throw new Fail(404, "NOT_FOUND", "No such file");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(g.color).getRGB();
            for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) img.setRGB(x, y, rgb);
            ImageIO.write(img, "png", bytes);
            return new Reply(200, "image/png", bytes.toByteArray());
        }
        if (name.endsWith(".svga") && "SVGA".equals(g.assetType)) {
            try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
                z.write((g.name + " " + g.color).getBytes(StandardCharsets.UTF_8));
            }
            return new Reply(200, "application/octet-stream", bytes.toByteArray());
        }
        throw new Fail(404, "NOT_FOUND", "No such file");
    }
}
