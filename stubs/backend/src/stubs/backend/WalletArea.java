/*
 * Stand-in for the app's backend, wallet area: the top-up summary, history and packages
 * (TopUpApi), the reseller list (AuthApi.getResellers), and the diamond seller's panel
 * (network.ApiService: user search, recharge, recharge history, stock packages, deposit requests
 * and their history, policy status). A seller's recharge moves SELLER_CREDIT to the user's
 * DIAMOND wallet and is the user's top-up; an approved deposit adds its diamonds to SELLER_CREDIT
 * and pays the rewards of the policy milestones it crosses. Seeded from data/wallet.json.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class WalletArea {

    /** A seller's recharge of a user: the seller's history row and the user's top-up. */
    public static final class Recharge {
        public long id, at;
        public String sellerId, targetId;
        public long diamonds;
        public double amount;
    }

    /** A seller's request to buy stock: pending until approved or rejected by an admin. */
    public static final class Deposit {
        public long id, at;
        public String sellerId, method, account, transactionId, note;
        /** pending, approved or rejected. */
        public String status = "pending";
        public JsonObject pack;
    }

    private static final Map<State, WalletArea> AREAS = new WeakHashMap<>();
    private static final long DAY = 24 * 3600_000L;

    private final State st;
    private final JsonObject topup, seller;
    private final JsonObject whatsapp;
    public final List<Recharge> recharges = new ArrayList<>();
    public final List<Deposit> deposits = new ArrayList<>();
    /** Policy ids whose reward each seller has had. */
    private final Map<String, List<Integer>> claimed = new HashMap<>();
    private long nextId = 1;

    private WalletArea(State st, JsonObject seed) {
        this.st = st;
        topup = seed.getAsJsonObject("topup");
        seller = seed.getAsJsonObject("seller");
        whatsapp = seed.getAsJsonObject("whatsapp");
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("recharges")) {
            JsonObject o = e.getAsJsonObject();
            Recharge r = new Recharge();
            r.id = nextId++;
            r.sellerId = o.get("seller").getAsString();
            r.targetId = o.get("target").getAsString();
            r.diamonds = o.get("diamonds").getAsLong();
            r.amount = o.get("amount").getAsDouble();
            r.at = now - o.get("daysAgo").getAsLong() * DAY;
            recharges.add(r);
        }
        for (JsonElement e : seed.getAsJsonArray("deposits")) {
            JsonObject o = e.getAsJsonObject();
            Deposit d = new Deposit();
            d.id = nextId++;
            d.sellerId = o.get("seller").getAsString();
            d.pack = sellerPackage(o.get("packageId").getAsInt());
            d.method = o.get("method").getAsString();
            d.account = o.get("account").getAsString();
            d.transactionId = o.get("transactionId").getAsString();
            d.status = o.get("status").getAsString();
            d.at = now - o.get("daysAgo").getAsLong() * DAY;
            deposits.add(d);
            if ("approved".equals(d.status)) claimed.put(d.sellerId, reached(purchased(d.sellerId)));
        }
    }

    /** This backend's wallet area. */
    public static synchronized WalletArea of(State st) { return AREAS.get(st); }

    static void register(Backend b) {
        State st = b.state();
        WalletArea w = new WalletArea(st, State.data("wallet"));
        synchronized (WalletArea.class) {
            AREAS.put(st, w);
        }
        b.api("GET", "topup/summary", Access.USER, r -> w.summary(r.user));
        b.api("GET", "topup/history", Access.USER, r -> w.topupHistory(r));
        b.api("GET", "topup/packages", Access.USER, r -> w.topup.deepCopy());
        b.api("GET", "resellers", Access.USER, r -> w.resellers(r));
        b.api("GET", "diamond-seller/search-users", Access.USER, r -> w.searchUsers(r));
        b.api("POST", "diamond-seller/recharge", Access.USER, r -> w.recharge(r));
        b.api("GET", "diamond-seller/recharge-history", Access.USER, r -> w.rechargeHistory(r));
        b.api("GET", "diamond-seller/packages", Access.USER, r -> w.sellerPackages(r));
        b.api("POST", "diamond-seller/deposit-request", Access.USER, r -> w.depositRequest(r));
        b.api("GET", "diamond-seller/deposit-history", Access.USER, r -> w.depositHistory(r));
        b.api("GET", "diamond-seller/policy-status", Access.USER, r -> w.policyStatus(r));
    }

    // ─── top-up ──────────────────────────────────────────────────────────────

    /** TopUpApi.Summary: the diamond balance, the country and the latest top-up. */
    Object summary(State.User u) {
        JsonObject out = obj("diamonds", u.wallet("DIAMOND"), "country", u.country,
                "countryCode", u.countryCode, "currency", currency());
        List<Recharge> mine = topupsOf(u.id);
        if (!mine.isEmpty()) {
            Recharge last = mine.get(0);
            out.add("lastRecharge", obj("amount", last.amount, "currency", currency(),
                    "diamonds", last.diamonds, "at", AuthArea.iso(last.at)));
        }
        return out;
    }

    /** TopUpApi.HistoryResponse: the user's top-ups, newest first, a page at a time. */
    Object topupHistory(Req r) {
        List<Recharge> mine = topupsOf(r.user.id);
        int page = Math.max(intQuery(r, "page", 1), 1), limit = Math.max(intQuery(r, "limit", 20), 1);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(mine.size(), page * limit); i++) {
            Recharge t = mine.get(i);
            State.User s = st.users.get(t.sellerId);
            items.add(obj("id", t.id, "sellerId", t.sellerId, "sellerName", s != null ? s.name : null,
                    "sellerAvatar", s != null ? s.avatarUrl : null, "amount", t.amount,
                    "diamonds", t.diamonds, "currency", currency(), "at", AuthArea.iso(t.at)));
        }
        JsonObject out = obj("page", page, "total", mine.size(), "hasMore", page * limit < mine.size());
        out.add("items", items);
        return out;
    }

    private List<Recharge> topupsOf(String userId) {
        List<Recharge> out = new ArrayList<>();
        for (Recharge t : recharges) if (t.targetId.equals(userId)) out.add(0, t);
        return out;
    }

    /** ApiModels.ResellerListResponse: verified diamond sellers by name or id, with their stock. */
    Object resellers(Req r) {
        String q = r.query("q");
        List<State.User> found = new ArrayList<>();
        for (State.User u : st.users.values()) {
            if ("DIAMOND_SELLER".equals(u.role) && u.sellerVerified && !u.disabled() && matches(u, q)) found.add(u);
        }
        int page = Math.max(intQuery(r, "page", 1), 1), limit = Math.max(intQuery(r, "limit", 30), 1);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            State.User u = found.get(i);
            list.add(obj("id", u.id, "shortId", u.shortId, "name", u.name, "avatarUrl", u.avatarUrl,
                    "country", u.country, "countryCode", u.countryCode,
                    "deposit", String.valueOf(purchased(u.id)),
                    "diamonds", String.valueOf(u.wallet("SELLER_CREDIT")),
                    "whatsapp", whatsapp.has(u.id) ? whatsapp.get(u.id).getAsString() : null,
                    "lastActiveAt", AuthArea.iso(u.lastActiveAt)));
        }
        JsonObject out = obj("success", true, "total", found.size(), "page", page);
        out.add("resellers", list);
        return out;
    }

    // ─── seller panel ────────────────────────────────────────────────────────

    /** SearchUserResponse: users by exact id / short id or by a part of the name. */
    Object searchUsers(Req r) {
        seller(r.user);
        String q = r.query("q");
        JsonArray data = new JsonArray();
        for (State.User u : st.users.values()) {
            if (u == r.user || q == null || q.trim().isEmpty() || !matches(u, q)) continue;
            JsonObject item = new JsonObject();
            item.add("users", obj("user_id", u.id, "display_id", u.shortId, "credits", u.wallet("DIAMOND")));
            item.add("user_profile", obj("name", u.name, "profile_img", u.avatarUrl,
                    "profile_img_full_url", u.avatarUrl, "gender", u.gender, "country", u.country));
            data.add(item);
        }
        JsonObject out = obj("success", true);
        out.add("data", data);
        return out;
    }

    /** DiamondSellerRechargeResponse: moves the diamonds from the seller's credit to the user. */
    Object recharge(Req r) {
        State.User s = seller(r.user);
        if (!s.sellerVerified) throw new Fail(403, "SELLER_NOT_VERIFIED", "Your seller account is not verified");
        JsonObject body = r.json();
        State.User target = st.users.get(AuthArea.str(body, "target_user_id", ""));
        long diamonds = body.has("diamonds") ? body.get("diamonds").getAsLong() : 0;
        if (target == null || target == s) throw new Fail(404, "USER_NOT_FOUND", "User not found");
        if (diamonds <= 0) throw new Fail(400, "BAD_REQUEST", "Diamonds must be more than 0");
        if (s.wallet("SELLER_CREDIT") < diamonds) {
            throw new Fail(400, "INSUFFICIENT_CREDIT", "Insufficient seller credit");
        }
        s.wallets.put("SELLER_CREDIT", s.wallet("SELLER_CREDIT") - diamonds);
        target.wallets.put("DIAMOND", target.wallet("DIAMOND") + diamonds);
        Recharge t = new Recharge();
        t.id = nextId++;
        t.sellerId = s.id;
        t.targetId = target.id;
        t.diamonds = diamonds;
        t.amount = body.has("amount") ? body.get("amount").getAsDouble() : 0;
        t.at = System.currentTimeMillis();
        recharges.add(t);
        return obj("success", true, "message", "Recharged " + diamonds + " diamonds to " + target.name);
    }

    /** DiamondSellerHistoryResponse: the seller's recharges, newest first, up to limit. */
    Object rechargeHistory(Req r) {
        State.User s = seller(r.user);
        int limit = intQuery(r, "limit", Integer.MAX_VALUE);
        JsonArray data = new JsonArray();
        for (int i = recharges.size() - 1; i >= 0 && data.size() < limit; i--) {
            Recharge t = recharges.get(i);
            if (!t.sellerId.equals(s.id)) continue;
            State.User u = st.users.get(t.targetId);
            data.add(obj("id", String.valueOf(t.id), "seller_id", t.sellerId, "target_user_id", t.targetId,
                    "target_user_name", u.name, "target_profile_img", u.avatarUrl, "diamonds", t.diamonds,
                    "amount", t.amount, "status", "success", "created_at", AuthArea.iso(t.at)));
        }
        return history(data);
    }

    /** DiamondSellerPackagesResponse: the active stock packages and the payment settings. */
    Object sellerPackages(Req r) {
        seller(r.user);
        JsonArray data = new JsonArray();
        for (JsonElement e : seller.getAsJsonArray("packages")) {
            if (e.getAsJsonObject().get("status").getAsInt() == 1) data.add(e);
        }
        JsonObject out = obj("success", true, "payment_note", seller.get("paymentNote").getAsString(),
                "deposit_enabled", seller.get("depositEnabled").getAsBoolean(),
                "payment_form_required", seller.get("paymentFormRequired").getAsBoolean());
        out.add("data", data);
        return out;
    }

    /**
     * VerifyTransactionResponse: a pending deposit. A refusal is answered with success false and
     * its reason, as the screen shows the body's message.
     */
    Object depositRequest(Req r) {
        State.User s = seller(r.user);
        Map<String, String> f = ScreensArea.form(r.text());
        JsonObject pack = sellerPackage(Integer.parseInt(f.getOrDefault("package_id", "0")));
        String method = f.getOrDefault("payment_method", "");
        String trx = f.getOrDefault("transaction_id", "").trim();
        String refusal = null;
        if (!seller.get("depositEnabled").getAsBoolean()) refusal = "Deposits are closed for now";
        else if (pack == null || pack.get("status").getAsInt() != 1) refusal = "Package not available";
        else if (!"Direct Contact".equals(method) && (trx.isEmpty() || f.getOrDefault("account_number", "").isEmpty())) {
            refusal = "Account number and transaction ID are required";
        } else {
            for (Deposit d : deposits) {
                if (!trx.isEmpty() && trx.equalsIgnoreCase(d.transactionId)) refusal = "This transaction ID was already used";
            }
        }
        if (refusal != null) return obj("success", false, "message", refusal);
        Deposit d = new Deposit();
        d.id = nextId++;
        d.sellerId = s.id;
        d.pack = pack;
        d.method = method;
        d.account = f.get("account_number");
        d.transactionId = trx;
        d.at = System.currentTimeMillis();
        deposits.add(d);
        return obj("success", true, "message", "Deposit request submitted; it waits for approval");
    }

    /** DiamondSellerHistoryResponse: the seller's deposits, newest first. */
    Object depositHistory(Req r) {
        State.User s = seller(r.user);
        JsonArray data = new JsonArray();
        for (int i = deposits.size() - 1; i >= 0; i--) {
            Deposit d = deposits.get(i);
            if (!d.sellerId.equals(s.id)) continue;
            data.add(obj("id", String.valueOf(d.id), "seller_id", d.sellerId,
                    "package_name", d.pack.get("name").getAsString(), "diamonds", d.pack.get("diamonds").getAsLong(),
                    "amount", d.pack.get("price_bdt").getAsDouble(), "status", d.status,
                    "payment_method", d.method, "account_number", d.account, "transaction_id", d.transactionId,
                    "admin_note", d.note, "created_at", AuthArea.iso(d.at)));
        }
        return history(data);
    }

    /** PolicyStatusResponse: approved stock bought, commission points and the milestones. */
    Object policyStatus(Req r) {
        State.User s = seller(r.user);
        long bought = purchased(s.id);
        double percent = 0;
        for (JsonElement e : seller.getAsJsonArray("policies")) {
            JsonObject p = e.getAsJsonObject();
            if (bought >= p.get("target_diamonds").getAsLong()) percent = p.get("commission_percent").getAsDouble();
        }
        JsonArray ids = new JsonArray();
        claimed.getOrDefault(s.id, List.of()).forEach(ids::add);
        JsonObject progress = obj("id", 1, "seller_id", s.id, "total_purchased_diamonds", bought,
                "total_policy_points", bought * percent / 100);
        progress.add("claimed_milestones", ids);
        JsonObject out = obj("success", true);
        out.add("progress", progress);
        out.add("policies", seller.getAsJsonArray("policies").deepCopy());
        return out;
    }

    /**
     * An admin's decision on a pending deposit (no app path): approval adds its diamonds to the
     * seller's credit and pays each newly reached milestone's reward.
     */
    public void decideDeposit(long id, boolean approve, String note) {
        synchronized (st) {
            for (Deposit d : deposits) {
                if (d.id != id || !"pending".equals(d.status)) continue;
                d.status = approve ? "approved" : "rejected";
                d.note = note;
                if (!approve) return;
                State.User s = st.users.get(d.sellerId);
                long credit = s.wallet("SELLER_CREDIT") + d.pack.get("diamonds").getAsLong();
                List<Integer> had = claimed.getOrDefault(s.id, List.of());
                for (JsonElement e : seller.getAsJsonArray("policies")) {
                    JsonObject p = e.getAsJsonObject();
                    boolean now = purchased(s.id) >= p.get("target_diamonds").getAsLong();
                    if (now && !had.contains(p.get("id").getAsInt())) credit += p.get("reward_diamonds").getAsLong();
                }
                s.wallets.put("SELLER_CREDIT", credit);
                claimed.put(s.id, reached(purchased(s.id)));
            }
        }
    }

    // ─── helpers ─────────────────────────────────────────────────────────────

    /** The caller as a diamond seller; others are refused. */
    private static State.User seller(State.User u) {
        if (!"DIAMOND_SELLER".equals(u.role)) throw new Fail(403, "NOT_A_SELLER", "Only diamond sellers can do this");
        return u;
    }

    private JsonObject sellerPackage(int id) {
        for (JsonElement e : seller.getAsJsonArray("packages")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Diamonds of the seller's approved deposits. */
    private long purchased(String sellerId) {
        long sum = 0;
        for (Deposit d : deposits) {
            if (d.sellerId.equals(sellerId) && "approved".equals(d.status)) sum += d.pack.get("diamonds").getAsLong();
        }
        return sum;
    }

    private List<Integer> reached(long bought) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : seller.getAsJsonArray("policies")) {
            JsonObject p = e.getAsJsonObject();
            if (bought >= p.get("target_diamonds").getAsLong()) ids.add(p.get("id").getAsInt());
        }
        return ids;
    }

    private static JsonObject history(JsonArray data) {
        JsonObject out = obj("success", true);
        out.add("data", data);
        return out;
    }

    private String currency() {
        JsonObject c = st.section("currency");
        return c.has("code") ? c.get("code").getAsString() : null;
    }

    /** Null or empty q matches all; else the exact id or short id, or a part of the name. */
    static boolean matches(State.User u, String q) {
        if (q == null || q.trim().isEmpty()) return true;
        String t = q.trim();
        return t.equalsIgnoreCase(u.id) || t.equals(u.shortId)
                || (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(t.toLowerCase(Locale.ROOT)));
    }

    static int intQuery(Req r, String name, int fallback) {
        String v = r.query(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }

    /** A JSON object from name, value pairs (strings, numbers, booleans; null values left out). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }
}
