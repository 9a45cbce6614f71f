/*
 * Stand-in for the app's backend, store area: the item store (store/items by category, my items,
 * buy with a price option, equip / unequip) for network.StoreApi; the legacy paths of
 * network.room.ApiService (store/list.php, store/purchase.php, vip/*.php, svip/*.php,
 * decore/my_items.php, decore/use.php); the decorations a user wears, as profiles show them; and
 * the store's asset files under uploads/, made here (PNG, SVG, SVGA bytes; MP4: the app's own placeholder).
 * All from State.store (StoreState).
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;
import stubs.backend.StoreState.Item;
import stubs.backend.StoreState.Option;
import stubs.backend.StoreState.Owned;

final class StoreArea {

    private StoreArea() {}

    /** Store category → its key in ApiModels.Decorations. */
    private static final Map<String, String> WORN_AS = Map.of("FRAME", "frame", "KING", "king", "CROWN", "crown",
            "VVIP", "vvip", "VIP", "vip", "VEHICLE", "vehicle", "THEME", "theme", "CHAT_BUBBLE", "chatBubble");

    private static final DateTimeFormatter LEGACY_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    static void register(Backend b) {
        State st = b.state();
        StoreState s = st.store;
        b.api("GET", "store/items", Access.USER, r -> items(st, r));
        b.api("GET", "store/my-items", Access.USER, r -> myItems(st, r));
        b.api("POST", "store/items/{id}/buy", Access.USER, r -> {
            JsonObject body = r.json();
            JsonElement option = body.get("priceOptionId");
            s.buy(r.user, id(r), option == null || option.isJsonNull() ? null : option.getAsInt());
            return AuthArea.ok("Bought");
        });
        b.api("POST", "store/items/{id}/equip", Access.USER, r -> {
            s.equip(r.user, id(r));
            return AuthArea.ok("Now in use");
        });
        b.api("POST", "store/items/{id}/unequip", Access.USER, r -> {
            s.unequip(r.user, id(r));
            return AuthArea.ok("Stopped using");
        });

        b.api("POST", "store/list.php", Access.USER, r -> legacyList(st, r));
        b.api("POST", "store/purchase.php", Access.USER, r -> legacy(() -> legacyPurchase(s, r)));
        b.api("GET", "decore/my_items.php", Access.USER, r -> inventory(st, r));
        b.api("POST", "decore/use.php", Access.USER, r -> legacy(() -> {
            JsonObject body = r.json();
            boolean use = body.get("status").getAsInt() == 1;
            if (use) s.equip(r.user, body.get("user_item_id").getAsInt());
            else s.unequip(r.user, body.get("user_item_id").getAsInt());
            return use ? "Now in use" : "Stopped using";
        }));
        b.api("GET", "vip/get_all.php", Access.USER, r -> list(s.vipTiers));
        b.api("GET", "vip/get_my.php", Access.USER, r -> myVip(st, r));
        b.api("POST", "vip/purchase.php", Access.USER, r -> legacy(() -> {
            s.buyVip(r.user, r.user, r.json().get("vip_id").getAsInt());
            return "VIP purchased";
        }));
        b.api("POST", "vip/send.php", Access.USER, r -> legacy(() -> {
            JsonObject body = r.json();
            State.User to = userByAnyId(st, AuthArea.str(body, "recipient_id", ""));
            if (to == null) throw new Fail(404, "NOT_FOUND", "User not found");
            s.buyVip(r.user, to, body.get("vip_id").getAsInt());
            return "VIP sent to " + to.name;
        }));
        b.api("GET", "svip/get_all.php", Access.USER, r -> list(s.svipTiers));
        b.api("GET", "svip/get_my.php", Access.USER, r -> mySvip(s, r.user));

        for (String dir : new String[]{"store", "vip", "svip"}) {
            b.page("GET", "/uploads/" + dir + "/{name}", r -> asset(st, dir + "/" + r.param("name")));
        }
    }

    private static int id(Req r) {
        try {
            return Integer.parseInt(r.param("id"));
        } catch (NumberFormatException e) {
            throw new Fail(404, "NOT_FOUND", "No such item");
        }
    }

    // ─── store/items (StoreModels) ─────────────────────────────────────────────

    static Object items(State st, Req r) {
        JsonArray out = new JsonArray();
        for (Item it : st.store.items.values()) {
            if (!it.category.equals(r.query("category"))) continue;
            JsonObject o = item(st, it, it.price, it.days);
            o.addProperty("id", it.id);
            Owned have = st.store.find(r.user.id, it.id);
            if (have != null && !have.expired(System.currentTimeMillis())) owned(o, have);
            if (it.options != null) {
                JsonArray prices = new JsonArray();
                for (Option p : it.options) {
                    JsonObject po = new JsonObject();
                    po.addProperty("id", p.id);
                    po.addProperty("priceDiamond", String.valueOf(p.price));
                    po.addProperty("validityDays", p.days);
                    prices.add(po);
                }
                o.add("prices", prices);
            }
            out.add(o);
        }
        return withList("items", out);
    }

    /** Every item the user bought, expired ones too, with the owned-item id. */
    static Object myItems(State st, Req r) {
        JsonArray out = new JsonArray();
        long now = System.currentTimeMillis();
        for (Owned have : st.store.ownedBy(r.user.id)) {
            Item it = st.store.items.get(have.itemId);
            JsonObject o = item(st, it, it.price, have.days);
            o.addProperty("id", have.id);
            o.addProperty("category", it.category);
            owned(o, have);
            o.addProperty("owned", !have.expired(now));
            o.addProperty("expired", have.expired(now));
            out.add(o);
        }
        return withList("items", out);
    }

    private static JsonObject item(State st, Item it, long price, int days) {
        JsonObject o = new JsonObject();
        o.addProperty("name", it.name);
        o.addProperty("priceDiamond", String.valueOf(price));
        o.addProperty("validityDays", days);
        o.addProperty("assetType", assetType(it.asset));
        o.addProperty("thumbnailUrl", url(st, it.thumb));
        o.addProperty("assetUrl", url(st, it.asset));
        return o;
    }

    private static void owned(JsonObject o, Owned have) {
        o.addProperty("owned", true);
        o.addProperty("isEquipped", have.equipped);
        o.addProperty("expiresAt", AuthArea.iso(have.expiresAt));
    }

    /** What the user wears, in ApiModels.Decorations' shape (a key per worn category). */
    static JsonObject decorations(State st, String userId) {
        JsonObject out = new JsonObject();
        for (Owned o : st.store.worn(userId).values()) {
            Item it = st.store.items.get(o.itemId);
            String type = assetType(it.asset);
            JsonObject d = new JsonObject();
            d.addProperty("id", it.id);
            d.addProperty("name", it.name);
            d.addProperty("category", it.category);
            d.addProperty("assetType", type);
            d.addProperty("imageUrl", url(st, "STATIC".equals(type) ? it.asset : it.thumb));
            if (!"STATIC".equals(type)) d.addProperty("animationUrl", url(st, it.asset));
            d.addProperty("expiresAt", AuthArea.iso(o.expiresAt));
            out.add(WORN_AS.get(it.category), d);
        }
        return out;
    }

    // ─── legacy store, inventory (room.model, model.UserDecorItem) ────────────

    /** store/list.php: {category (frame, vehicles, chat_bubble, theme), page, limit}, as StoreResponse. */
    static Object legacyList(State st, Req r) {
        JsonObject body = r.json();
        String category = newCategory(AuthArea.str(body, "category", ""));
        int page = body.has("page") ? body.get("page").getAsInt() : 1;
        int limit = body.has("limit") ? body.get("limit").getAsInt() : 20;
        JsonArray all = new JsonArray();
        for (Item it : st.store.items.values()) {
            if (!it.category.equals(category)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", it.id);
            o.addProperty("name", it.name);
            o.addProperty("category", oldCategory(it.category));
            o.addProperty("image_url", it.asset);
            JsonArray pricing = new JsonArray();
            for (Option p : options(it)) {
                JsonObject po = new JsonObject();
                po.addProperty("price_diamonds", p.price);
                po.addProperty("validity_days", p.days);
                pricing.add(po);
            }
            o.add("pricing", pricing);
            all.add(o);
        }
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) data.add(all.get(i));
        JsonObject paging = new JsonObject();
        paging.addProperty("total", all.size());
        paging.addProperty("current_page", page);
        paging.addProperty("limit", limit);
        paging.addProperty("total_pages", (all.size() + limit - 1) / limit);
        JsonObject out = withList("data", data);
        out.add("pagination", paging);
        return out;
    }

    /** store/purchase.php: {item_id, category, days, price}; the days and price name the option. */
    static String legacyPurchase(StoreState s, Req r) {
        JsonObject body = r.json();
        Item it = s.items.get(body.get("item_id").getAsInt());
        if (it == null) throw new Fail(404, "NOT_FOUND", "No such item");
        for (Option p : options(it)) {
            if (p.days == body.get("days").getAsInt() && p.price == body.get("price").getAsLong()) {
                s.buy(r.user, it.id, it.options == null ? null : p.id);
                return "Purchase successful";
            }
        }
        throw new Fail(400, "BAD_OPTION", "No such price option");
    }

    /** decore/my_items.php?category: the user's items of a category (either spelling), as InventoryResponse. */
    static Object inventory(State st, Req r) {
        String category = newCategory(r.query("category") == null ? "" : r.query("category"));
        long now = System.currentTimeMillis();
        JsonArray data = new JsonArray();
        for (Owned have : st.store.ownedBy(r.user.id)) {
            Item it = st.store.items.get(have.itemId);
            if (!it.category.equals(category)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("user_item_id", have.id);
            o.addProperty("decore_item_id", it.id);
            o.addProperty("name", it.name);
            o.addProperty("item_category", oldCategory(it.category));
            o.addProperty("image_url", it.asset);
            o.addProperty("img_thumbnail", it.thumb);
            o.addProperty("expires_at", have.expiresAt == 0 ? null : LEGACY_TIME.format(Instant.ofEpochMilli(have.expiresAt)));
            o.addProperty("is_active", have.equipped && !have.expired(now) ? 1 : 0);
            o.addProperty("days_left", daysLeft(have.expiresAt, now));
            o.addProperty("purchased_validity", have.days);
            data.add(o);
        }
        JsonObject out = withList("data", data);
        out.addProperty("message", data.size() + " items");
        return out;
    }

    private static List<Option> options(Item it) {
        return it.options != null ? it.options : List.of(StoreState.option(it, null));
    }

    // ─── VIP and SVIP (room.model) ────────────────────────────────────────────

    /** vip/get_my.php[?user_id]: the user's running VIP with its tier's perks, as MyVipResponse. */
    static Object myVip(State st, Req r) {
        String who = r.query("user_id");
        State.User u = who == null ? r.user : userByAnyId(st, who);
        if (u == null) throw new Fail(404, "NOT_FOUND", "User not found");
        StoreState.Vip v = st.store.vips.get(u.id);
        long now = System.currentTimeMillis();
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        boolean has = v != null && v.expiresAt > now;
        out.addProperty("has_vip", has);
        if (has) {
            JsonObject d = StoreState.tier(st.store.vipTiers, v.tierId).deepCopy();
            d.addProperty("id", v.id);
            d.addProperty("vip_id", v.tierId);
            d.addProperty("expiry_date", LEGACY_TIME.format(Instant.ofEpochMilli(v.expiresAt)));
            d.addProperty("days_left", daysLeft(v.expiresAt, now));
            d.addProperty("is_active", 1);
            out.add("data", d);
        }
        return out;
    }

    /**
     * svip/get_my.php: the experience (diamonds spent), the highest tier reached while its validity
     * from the day it was reached runs, and the next tier with the experience it still needs.
     */
    static Object mySvip(StoreState s, State.User u) {
        long exp = s.spent.getOrDefault(u.id, 0L);
        Map<Integer, Long> reached = s.svipReached.getOrDefault(u.id, Map.of());
        long now = System.currentTimeMillis();
        JsonObject current = null, next = null;
        for (JsonElement e : s.svipTiers) {
            JsonObject t = e.getAsJsonObject();
            int id = t.get("id").getAsInt();
            if (reached.containsKey(id)) {
                long start = reached.get(id), end = start + t.get("validity").getAsLong() * StoreState.DAY;
                if (end <= now) continue;
                current = t.deepCopy();
                current.addProperty("svip_id", id);
                current.addProperty("user_id", u.id);
                current.addProperty("start_date", LEGACY_TIME.format(Instant.ofEpochMilli(start)));
                current.addProperty("expiry_date", LEGACY_TIME.format(Instant.ofEpochMilli(end)));
                current.addProperty("is_active", 1);
                current.addProperty("days_left", daysLeft(end, now));
            } else if (next == null) {
                next = t.deepCopy();
                next.addProperty("exp_needed", Math.max(0, t.get("target").getAsLong() - exp));
            }
        }
        JsonObject data = new JsonObject();
        data.add("current_svip", current == null ? JsonNull.INSTANCE : current);
        data.addProperty("current_exp", exp);
        data.add("next_svip", next == null ? JsonNull.INSTANCE : next);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("has_svip", current != null);
        out.add("data", data);
        return out;
    }

    // ─── helpers ──────────────────────────────────────────────────────────────

    /** Legacy answers: {success, message}, a failed rule as success false with its message. */
    private interface Action { String run(); }

    private static JsonObject legacy(Action a) {
        JsonObject out = new JsonObject();
        try {
            out.addProperty("message", a.run());
            out.addProperty("success", true);
        } catch (Fail f) {
            out.addProperty("message", f.getMessage());
            out.addProperty("success", false);
        }
        return out;
    }

    private static JsonObject list(JsonArray data) {
        return withList("data", data);
    }

    private static JsonObject withList(String key, JsonArray list) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add(key, list);
        return out;
    }

    private static State.User userByAnyId(State st, String id) {
        for (State.User u : st.users.values()) if (u.id.equals(id) || id.equals(u.shortId)) return u;
        return null;
    }

    private static long daysLeft(long expiresAt, long now) {
        return expiresAt == 0 ? 0 : Math.max(0, (expiresAt - now + StoreState.DAY - 1) / StoreState.DAY);
    }

    /** Legacy spelling (frame, vehicles, chat_bubble, theme) ↔ the store's (FRAME, VEHICLE, ...). */
    private static String newCategory(String old) {
        return "vehicles".equals(old) ? "VEHICLE" : old.toUpperCase();
    }

    private static String oldCategory(String category) {
        return "VEHICLE".equals(category) ? "vehicles" : category.toLowerCase();
    }

    static String assetType(String path) {
        if (path.endsWith(".svga")) return "SVGA";
        if (path.endsWith(".mp4")) return "VIDEO";
        return "STATIC";
    }

    /** A path under uploads/ as an absolute URL on this backend. */
    static String url(State st, String path) {
        return st.baseUrl + "uploads/" + path;
    }

    // ─── asset files ──────────────────────────────────────────────────────────

    /** A file that an item or tier names, made for its kind; any other path is not found. */
    static Object asset(State st, String path) throws IOException {
        boolean named = false;
        for (Item it : st.store.items.values()) named |= path.equals(it.thumb) || path.equals(it.asset);
        for (JsonArray tiers : List.of(st.store.vipTiers, st.store.svipTiers)) {
            named |= tiers.toString().contains("\"" + path + "\"");
        }
        if (!named) throw new Fail(404, "NOT_FOUND", "No such file");
        int rgb = path.hashCode() & 0xFFFFFF;
        if (path.endsWith(".png")) return new Reply(200, "image/png", png(rgb));
        if (path.endsWith(".svg")) {
            return new Reply(200, "image/svg+xml", String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" "
                    + "width=\"64\" height=\"64\" viewBox=\"0 0 64 64\"><circle cx=\"32\" cy=\"32\" r=\"28\" "
                    + "fill=\"#%06x\"/></svg>", rgb).getBytes(StandardCharsets.UTF_8));
        }
        if (path.endsWith(".svga")) return new Reply(200, "application/octet-stream", svga());
        Path mp4 = Path.of("src/main/res/raw/va_live.mp4");
        if (!Files.exists(mp4)) throw new Fail(404, "NOT_FOUND", "No such file");
        return new Reply(200, "video/mp4", Files.readAllBytes(mp4));
    }

    /** A 16x16 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", deflate(raw.toByteArray()));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * An SVGA 2 file: a zlib'd MovieEntity with version "2.0" and its params (a 64x64 view box,
     * 20 fps, 20 frames) and no sprites.
     */
    static byte[] svga() throws IOException {
        ByteBuffer params = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        params.put((byte) 0x0d).putFloat(64f).put((byte) 0x15).putFloat(64f);
        params.put((byte) 0x18).put((byte) 20).put((byte) 0x20).put((byte) 20);
        ByteArrayOutputStream movie = new ByteArrayOutputStream();
        movie.write(new byte[]{0x0a, 3, '2', '.', '0', 0x12, 14});
        movie.write(params.array());
        return deflate(movie.toByteArray());
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }
}
