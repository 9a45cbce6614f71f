/*
 * Stand-in for the app's backend, store area state: the item catalog by category with its price
 * options, who owns which item until when and what each user wears (one item per category), VIP
 * grants, and the diamonds each user spent in the store and on VIP (the SVIP experience). Seeded
 * from data/store.json. The rules (balance, already owned, expiry, one worn per category) live
 * here; StoreArea shapes the answers.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Fail;

public final class StoreState {

    static final long DAY = 24 * 3600_000L;

    /** A validity (days; 0 = never expires) at a price. */
    public static final class Option {
        public int id, days;
        public long price;
    }

    public static final class Item {
        public int id, days;
        public String category, name, thumb, asset;
        public long price;
        /** Other validities; null when the item has only its own price and days. */
        public List<Option> options;
    }

    /** An item a user bought, until expiresAt (0 = never); worn while equipped. */
    public static final class Owned {
        public int id, itemId, days;
        public String userId;
        public long expiresAt;
        public boolean equipped;

        public boolean expired(long now) { return expiresAt != 0 && expiresAt <= now; }
    }

    /** A user's VIP tier, from startedAt until expiresAt. */
    public static final class Vip {
        public int id, tierId;
        public long startedAt, expiresAt;
    }

    public final Map<Integer, Item> items = new LinkedHashMap<>();
    public final List<Owned> owned = new ArrayList<>();
    public final Map<String, Vip> vips = new HashMap<>();
    /** Diamonds spent in the store and on VIP, by user id: the SVIP experience. */
    public final Map<String, Long> spent = new HashMap<>();
    /** When each user reached each SVIP tier: user id → tier id → ms. */
    public final Map<String, Map<Integer, Long>> svipReached = new HashMap<>();
    public final JsonArray vipTiers, svipTiers;
    private int nextId = 1001;

    StoreState(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("items")) {
            Item it = Backend.GSON.fromJson(e, Item.class);
            items.put(it.id, it);
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("owned")) {
            JsonObject o = e.getAsJsonObject();
            Owned mine = give(o.get("user").getAsString(), o.get("item").getAsInt(), o.get("days").getAsInt(), now);
            mine.equipped = o.get("equipped").getAsBoolean();
        }
        vipTiers = seed.getAsJsonArray("vip");
        svipTiers = seed.getAsJsonArray("svip");
    }

    // ─── items ────────────────────────────────────────────────────────────────

    /** Buys at the option (null: the item's own price). An unexpired item can't be bought again. */
    public Owned buy(State.User u, int itemId, Integer optionId) {
        Item it = items.get(itemId);
        if (it == null) throw new Fail(404, "NOT_FOUND", "No such item");
        Option o = option(it, optionId);
        long now = System.currentTimeMillis();
        Owned have = find(u.id, itemId);
        if (have != null && !have.expired(now)) {
            throw new Fail(409, "ALREADY_OWNED", "Item already exists in your bag");
        }
        spend(u, o.price);
        return give(u.id, itemId, o.days, now);
    }

    /** The option with that id, or the item's own price and days for null. */
    public static Option option(Item it, Integer optionId) {
        if (optionId == null) {
            Option own = new Option();
            own.price = it.price;
            own.days = it.days;
            return own;
        }
        if (it.options != null) for (Option o : it.options) if (o.id == optionId) return o;
        throw new Fail(400, "BAD_OPTION", "No such price option");
    }

    /** Wears the item, taking off whatever the user wore in its category. */
    public void equip(State.User u, int id) {
        Owned o = resolve(u.id, id);
        if (o.expired(System.currentTimeMillis())) throw new Fail(410, "ITEM_EXPIRED", "This item has expired");
        String category = items.get(o.itemId).category;
        for (Owned other : owned) {
            if (other.userId.equals(u.id) && items.get(other.itemId).category.equals(category)) other.equipped = false;
        }
        o.equipped = true;
    }

    public void unequip(State.User u, int id) {
        resolve(u.id, id).equipped = false;
    }

    /** What the user wears now, by category: equipped and not expired. */
    public Map<String, Owned> worn(String userId) {
        long now = System.currentTimeMillis();
        Map<String, Owned> out = new LinkedHashMap<>();
        for (Owned o : owned) {
            if (o.userId.equals(userId) && o.equipped && !o.expired(now)) out.put(items.get(o.itemId).category, o);
        }
        return out;
    }

    public List<Owned> ownedBy(String userId) {
        List<Owned> out = new ArrayList<>();
        for (Owned o : owned) if (o.userId.equals(userId)) out.add(o);
        return out;
    }

    public Owned find(String userId, int itemId) {
        for (Owned o : owned) if (o.userId.equals(userId) && o.itemId == itemId) return o;
        return null;
    }

    /** An owned-item id of the user's, else a catalog id the user owns (the store tab sends that). */
    private Owned resolve(String userId, int id) {
        for (Owned o : owned) if (o.userId.equals(userId) && o.id == id) return o;
        Owned o = find(userId, id);
        if (o == null) throw new Fail(404, "NOT_OWNED", "You don't own this item");
        return o;
    }

    /** Ownership from now for the days (0 = never ends); a bought-again expired item is renewed. */
    private Owned give(String userId, int itemId, int days, long now) {
        Owned o = find(userId, itemId);
        if (o == null) {
            o = new Owned();
            o.id = nextId++;
            o.userId = userId;
            o.itemId = itemId;
            owned.add(o);
        }
        o.days = days;
        o.expiresAt = days > 0 ? now + days * DAY : 0;
        o.equipped = false;
        return o;
    }

    // ─── diamonds, VIP and SVIP ───────────────────────────────────────────────

    /** Takes the price from the DIAMOND wallet; it counts towards SVIP. */
    public void spend(State.User u, long price) {
        if (u.wallet("DIAMOND") < price) throw new Fail(400, "INSUFFICIENT_BALANCE", "Not enough diamonds");
        u.wallets.put("DIAMOND", u.wallet("DIAMOND") - price);
        long exp = spent.merge(u.id, price, Long::sum);
        Map<Integer, Long> reached = svipReached.computeIfAbsent(u.id, k -> new HashMap<>());
        for (JsonElement e : svipTiers) {
            JsonObject t = e.getAsJsonObject();
            if (exp >= t.get("target").getAsLong()) reached.putIfAbsent(t.get("id").getAsInt(), System.currentTimeMillis());
        }
    }

    /** The payer buys the tier for the user (themselves or another): the same tier extends, another replaces. */
    public Vip buyVip(State.User payer, State.User to, int tierId) {
        JsonObject t = tier(vipTiers, tierId);
        long discounted = t.has("discounted_coin") ? t.get("discounted_coin").getAsLong() : 0;
        spend(payer, discounted > 0 ? discounted : t.get("purchase_coin").getAsLong());
        long now = System.currentTimeMillis();
        long days = t.get("validity").getAsLong() * DAY;
        Vip v = vips.get(to.id);
        if (v != null && v.tierId == tierId && v.expiresAt > now) {
            v.expiresAt += days;
        } else {
            v = new Vip();
            v.id = nextId++;
            v.tierId = tierId;
            v.startedAt = now;
            v.expiresAt = now + days;
            vips.put(to.id, v);
        }
        return v;
    }

    public static JsonObject tier(JsonArray tiers, int id) {
        for (JsonElement e : tiers) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new Fail(404, "NOT_FOUND", "No such tier");
    }
}
