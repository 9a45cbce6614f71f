/*
 * Stand-in for the app's backend, work-centre area: host requests and the agency centre
 * (network.HostRequestApi), the host's live history (HistoryApi) and earnings withdrawal
 * (WithdrawApi). An agency's acceptance makes the user its host (role HOST); removing the last
 * hosting makes a host a USER again. Withdrawals take diamonds from the DIAMOND wallet, only for
 * a live type the user hosts and after the live-hours target of the half-month window is met.
 * Seeded from data/workcenter.json.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

import static stubs.backend.WalletArea.obj;

public final class WorkCenterArea {

    /** A user hosting one live type for an agency. */
    public static final class Hosting {
        public String userId, agencyId, liveType;
        public long since;
    }

    /** A user's request to host a live type for an agency. */
    public static final class HostRequest {
        public String id, userId, agencyId, liveType;
        /** pending, accepted, rejected or removed (taken back by the user). */
        public String status = "pending";
        public long createdAt, decidedAt;
    }

    /** One live of a host: its day (UTC), type, time on air and diamonds earned. */
    public static final class Live {
        public String userId, type;
        public LocalDate date;
        public long seconds, diamonds;
    }

    public static final class Withdrawal {
        public String id, userId, method, account, liveType, amount;
        public long diamonds, at;
        public String status = "pending";
    }

    private static final Map<State, WorkCenterArea> AREAS = new WeakHashMap<>();
    private static final long DAY = 24 * 3600_000L;

    private final State st;
    private final JsonObject withdraw, target;
    public final List<Hosting> hostings = new ArrayList<>();
    public final List<HostRequest> requests = new ArrayList<>();
    public final List<Live> lives = new ArrayList<>();
    public final List<Withdrawal> withdrawals = new ArrayList<>();
    private int nextId = 1;

    private WorkCenterArea(State st, JsonObject seed) {
        this.st = st;
        withdraw = seed.getAsJsonObject("withdraw");
        target = seed.getAsJsonObject("liveTarget");
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("hosts")) {
            JsonObject o = e.getAsJsonObject();
            host(o.get("user").getAsString(), o.get("agency").getAsString(), o.get("liveType").getAsString(),
                    now - o.get("daysAgo").getAsLong() * DAY);
        }
        for (JsonElement e : seed.getAsJsonArray("requests")) {
            JsonObject o = e.getAsJsonObject();
            HostRequest q = request(o.get("user").getAsString(), o.get("agency").getAsString(),
                    o.get("liveType").getAsString(), now - o.get("daysAgo").getAsLong() * DAY);
            q.status = o.get("status").getAsString();
            if (!"pending".equals(q.status)) q.decidedAt = q.createdAt + 3600_000L;
        }
        for (JsonElement e : seed.getAsJsonArray("lives")) {
            JsonObject o = e.getAsJsonObject();
            Live l = new Live();
            l.userId = o.get("user").getAsString();
            l.type = o.get("type").getAsString();
            l.date = today().minusDays(o.get("daysAgo").getAsLong());
            l.seconds = o.get("seconds").getAsLong();
            l.diamonds = o.get("diamonds").getAsLong();
            lives.add(l);
        }
    }

    /** This backend's work-centre area. */
    public static synchronized WorkCenterArea of(State st) { return AREAS.get(st); }

    static void register(Backend b) {
        State st = b.state();
        WorkCenterArea w = new WorkCenterArea(st, State.data("workcenter"));
        synchronized (WorkCenterArea.class) {
            AREAS.put(st, w);
        }
        b.api("GET", "host-request/status", Access.USER, r -> w.status(r.user));
        b.api("GET", "host-request/agencies", Access.USER, r -> w.agencies(r.query("q")));
        b.api("POST", "host-request/send", Access.USER, r -> w.send(r));
        b.api("POST", "host-request/remove", Access.USER, r -> w.remove(r.user));
        b.api("GET", "agency-center/requests", Access.USER, r -> w.incoming(agency(r.user)));
        b.api("POST", "agency-center/requests/{id}/decide", Access.USER, r -> w.decide(r));
        b.api("GET", "agency-center/hosts", Access.USER, r -> w.agencyHosts(r));
        b.api("GET", "agency-center/history", Access.USER, r -> w.agencyHistory(r));
        b.api("POST", "agency-center/hosts/remove", Access.USER, r -> w.removeHost(r));
        b.api("GET", "history/live", Access.USER, r -> w.liveHistory(r));
        b.api("GET", "withdraw/info", Access.USER, r -> w.withdrawInfo(r.user));
        b.api("POST", "withdraw/request", Access.USER, r -> w.withdrawRequest(r));
        b.api("GET", "withdraw/history", Access.USER, r -> w.withdrawHistory(r.user));
    }

    // ─── host side ───────────────────────────────────────────────────────────

    /** HostModels.StatusResponse: my hostings, what I may still request, my pending request. */
    Object status(State.User u) {
        JsonArray hosts = new JsonArray();
        for (Hosting h : hostingsOf(u.id)) {
            JsonObject o = obj("live_type", h.liveType, "earned_diamonds", String.valueOf(earned(u.id, h.liveType, null, null)),
                    "since", AuthArea.iso(h.since));
            o.add("agency", card(st.users.get(h.agencyId)));
            hosts.add(o);
        }
        JsonArray can = new JsonArray();
        for (String t : requestable(u)) can.add(t);
        JsonObject out = obj("success", true, "same_agency", !hostingsOf(u.id).isEmpty());
        out.add("hosts", hosts);
        out.add("can_request", can);
        HostRequest p = pendingOf(u.id);
        if (p != null) {
            JsonObject o = obj("id", p.id, "live_type", p.liveType, "created_at", AuthArea.iso(p.createdAt));
            o.add("agency", card(st.users.get(p.agencyId)));
            out.add("pending", o);
        }
        return out;
    }

    /** Live types the user may still ask for: none for agencies and sellers. */
    private List<String> requestable(State.User u) {
        List<String> out = new ArrayList<>();
        if ("AGENCY".equals(u.role) || "DIAMOND_SELLER".equals(u.role)) return out;
        for (String t : new String[]{"VIDEO", "AUDIO"}) {
            boolean has = false;
            for (Hosting h : hostingsOf(u.id)) has |= h.liveType.equals(t);
            if (!has) out.add(t);
        }
        return out;
    }

    /** HostModels.AgenciesResponse: agencies by name or id. */
    Object agencies(String q) {
        JsonArray list = new JsonArray();
        for (State.User a : st.users.values()) {
            if ("AGENCY".equals(a.role) && !a.disabled() && WalletArea.matches(a, q)) list.add(card(a));
        }
        JsonObject out = obj("success", true);
        out.add("agencies", list);
        return out;
    }

    /** Sends a request; one may be pending at a time, and a host's next type goes to its agency. */
    Object send(Req r) {
        Map<String, String> f = ScreensArea.form(r.text());
        String type = f.getOrDefault("live_type", "");
        State.User agency = st.users.get(f.getOrDefault("agency_id", ""));
        if (agency == null || !"AGENCY".equals(agency.role)) throw new Fail(404, "AGENCY_NOT_FOUND", "Agency not found");
        if (pendingOf(r.user.id) != null) throw new Fail(409, "REQUEST_PENDING", "You already have a pending request");
        if (!requestable(r.user).contains(type)) throw new Fail(400, "NOT_ALLOWED", "You can't request " + type + " hosting");
        List<Hosting> mine = hostingsOf(r.user.id);
        if (!mine.isEmpty() && !mine.get(0).agencyId.equals(agency.id)) {
            throw new Fail(400, "OTHER_AGENCY", "Request it from your own agency");
        }
        request(r.user.id, agency.id, type, System.currentTimeMillis());
        return obj("success", true, "message", "Request sent");
    }

    /** Takes back the pending request. */
    Object remove(State.User u) {
        HostRequest p = pendingOf(u.id);
        if (p == null) throw new Fail(404, "NO_REQUEST", "No pending request");
        p.status = "removed";
        p.decidedAt = System.currentTimeMillis();
        return obj("success", true, "message", "Request removed");
    }

    // ─── agency side ─────────────────────────────────────────────────────────

    /** HostModels.AgencyRequestsResponse: pending requests to this agency, oldest first. */
    Object incoming(State.User a) {
        JsonArray list = new JsonArray();
        for (HostRequest q : requests) {
            if (!q.agencyId.equals(a.id) || !"pending".equals(q.status)) continue;
            JsonObject o = obj("id", q.id, "live_type", q.liveType, "created_at", AuthArea.iso(q.createdAt));
            o.add("user", card(st.users.get(q.userId)));
            list.add(o);
        }
        JsonObject out = obj("success", true);
        out.add("requests", list);
        return out;
    }

    /** Accepting makes the user this agency's host of that type (and a HOST); rejecting closes it. */
    Object decide(Req r) {
        State.User a = agency(r.user);
        String action = ScreensArea.form(r.text()).getOrDefault("action", "");
        HostRequest q = null;
        for (HostRequest x : requests) if (x.id.equals(r.param("id")) && x.agencyId.equals(a.id)) q = x;
        if (q == null || !"pending".equals(q.status)) throw new Fail(404, "NO_REQUEST", "Request not found or already decided");
        if (!action.equals("accept") && !action.equals("reject")) throw new Fail(400, "BAD_REQUEST", "action is accept or reject");
        q.status = action.equals("accept") ? "accepted" : "rejected";
        q.decidedAt = System.currentTimeMillis();
        if (q.status.equals("accepted")) {
            host(q.userId, a.id, q.liveType, q.decidedAt);
            State.User u = st.users.get(q.userId);
            if ("USER".equals(u.role)) u.role = "HOST";
        }
        return obj("success", true, "message", "Request " + q.status);
    }

    /** HostModels.HostsResponse: this agency's hosts with diamonds earned between from and to. */
    Object agencyHosts(Req r) {
        State.User a = agency(r.user);
        LocalDate from = date(r.query("from")), to = date(r.query("to"));
        Map<String, List<Hosting>> byUser = new LinkedHashMap<>();
        for (Hosting h : hostings) {
            if (h.agencyId.equals(a.id)) byUser.computeIfAbsent(h.userId, k -> new ArrayList<>()).add(h);
        }
        long audio = 0, video = 0;
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, List<Hosting>> e : byUser.entrySet()) {
            State.User u = st.users.get(e.getKey());
            if (!WalletArea.matches(u, r.query("q"))) continue;
            JsonArray types = new JsonArray(), typeDiamonds = new JsonArray();
            long sum = 0, since = Long.MAX_VALUE;
            for (Hosting h : e.getValue()) {
                long d = earned(u.id, h.liveType, from, to);
                sum += d;
                since = Math.min(since, h.since);
                if (h.liveType.equals("AUDIO")) audio += d;
                else video += d;
                types.add(h.liveType);
                typeDiamonds.add(obj("live_type", h.liveType, "diamonds", String.valueOf(d)));
            }
            JsonObject row = obj("diamonds", String.valueOf(sum), "since", AuthArea.iso(since));
            row.add("user", card(u));
            row.add("live_types", types);
            row.add("type_diamonds", typeDiamonds);
            rows.add(row);
        }
        JsonObject out = obj("success", true);
        out.add("summary", obj("hosts", rows.size(), "audio_diamonds", String.valueOf(audio),
                "video_diamonds", String.valueOf(video), "total_diamonds", String.valueOf(audio + video)));
        out.add("hosts", rows);
        return out;
    }

    /** HostModels.HistoryResponse: this agency's decided requests, newest first. */
    Object agencyHistory(Req r) {
        State.User a = agency(r.user);
        LocalDate from = date(r.query("from")), to = date(r.query("to"));
        JsonArray list = new JsonArray();
        for (int i = requests.size() - 1; i >= 0; i--) {
            HostRequest q = requests.get(i);
            if (!q.agencyId.equals(a.id) || !(q.status.equals("accepted") || q.status.equals("rejected"))) continue;
            State.User u = st.users.get(q.userId);
            if (!WalletArea.matches(u, r.query("q")) || !within(day(q.decidedAt), from, to)) continue;
            JsonObject o = obj("id", q.id, "live_type", q.liveType, "status", q.status, "decided_at", AuthArea.iso(q.decidedAt));
            o.add("user", card(u));
            list.add(o);
        }
        JsonObject out = obj("success", true);
        out.add("history", list);
        return out;
    }

    /** Ends every hosting of the user for this agency; a host left with none becomes a USER. */
    Object removeHost(Req r) {
        State.User a = agency(r.user);
        String userId = ScreensArea.form(r.text()).getOrDefault("user_id", "");
        if (!hostings.removeIf(h -> h.userId.equals(userId) && h.agencyId.equals(a.id))) {
            throw new Fail(404, "NOT_YOUR_HOST", "Not a host of your agency");
        }
        State.User u = st.users.get(userId);
        if (hostingsOf(userId).isEmpty() && "HOST".equals(u.role)) u.role = "USER";
        return obj("success", true, "message", "Host removed");
    }

    // ─── live history ────────────────────────────────────────────────────────

    /** HistoryModels.LiveHistoryResponse: my days on air in a month, of one type or all. */
    Object liveHistory(Req r) {
        String m = r.query("month"), type = r.query("type");
        YearMonth month = m == null || m.isEmpty() ? YearMonth.now(ZoneOffset.UTC) : YearMonth.parse(m);
        TreeMap<LocalDate, Long> days = new TreeMap<>();
        TreeSet<String> months = new TreeSet<>();
        months.add(YearMonth.now(ZoneOffset.UTC).toString());
        for (Live l : lives) {
            if (!l.userId.equals(r.user.id) || (type != null && !type.equals(l.type))) continue;
            months.add(YearMonth.from(l.date).toString());
            if (YearMonth.from(l.date).equals(month)) days.merge(l.date, l.seconds, Long::sum);
        }
        int page = Math.max(WalletArea.intQuery(r, "page", 1), 1), size = Math.max(WalletArea.intQuery(r, "size", 25), 1);
        List<LocalDate> order = new ArrayList<>(days.descendingKeySet());
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(order.size(), page * size); i++) {
            items.add(obj("date", order.get(i).toString(), "seconds", days.get(order.get(i))));
        }
        long total = 0;
        for (long s : days.values()) total += s;
        JsonObject out = obj("success", true, "month", month.toString(), "page", page,
                "page_count", (order.size() + size - 1) / size, "total", order.size(),
                "total_seconds", total, "days", order.size());
        JsonArray ms = new JsonArray();
        months.descendingSet().forEach(ms::add);
        out.add("months", ms);
        out.add("items", items);
        if (target.get("enabled").getAsBoolean()) {
            JsonArray windows = new JsonArray();
            for (int start : new int[]{1, 16}) {
                LocalDate a = month.atDay(start), b = start == 1 ? month.atDay(15) : month.atEndOfMonth();
                long s = 0;
                for (Map.Entry<LocalDate, Long> d : days.entrySet()) if (within(d.getKey(), a, b)) s += d.getValue();
                windows.add(obj("start_day", start, "end_day", b.getDayOfMonth(), "seconds", s,
                        "met", s >= targetSeconds(), "current", within(today(), a, b)));
            }
            JsonObject t = obj("hours", target.get("hours").getAsInt());
            t.add("windows", windows);
            out.add("target", t);
        }
        return out;
    }

    // ─── withdraw ────────────────────────────────────────────────────────────

    /** WithdrawModels.InfoResponse: balance, rates, methods and the live-hours target. */
    Object withdrawInfo(State.User u) {
        JsonObject out = obj("success", true, "enabled", withdraw.get("enabled").getAsBoolean(),
                "currency", currencySymbol(), "balance", String.valueOf(u.wallet("DIAMOND")),
                "min_diamonds", withdraw.get("minDiamonds").getAsLong());
        JsonArray items = new JsonArray();
        for (JsonElement e : withdraw.getAsJsonArray("examples")) {
            items.add(obj("diamonds", e.getAsLong(), "amount", amountFor(e.getAsLong()).longValue()));
        }
        out.add("items", items);
        out.add("methods", withdraw.getAsJsonArray("methods").deepCopy());
        LocalDate[] w = window(today());
        long used = usedIn(u.id, w);
        int allowed = target.get("requestsAllowed").getAsInt();
        out.add("live_target", obj("enabled", target.get("enabled").getAsBoolean(),
                "met", secondsIn(u.id, w) >= targetSeconds(), "done_seconds", secondsIn(u.id, w),
                "hours", target.get("hours").getAsInt(), "requests_allowed", allowed, "requests_used", used,
                "window_label", w[0].getDayOfMonth() + "–" + w[1].getDayOfMonth() + " "
                        + w[0].getMonth().getDisplayName(TextStyle.SHORT, Locale.US),
                "already_requested", used >= allowed));
        return out;
    }

    /** WithdrawModels.RequestResponse: a pending payout; the diamonds leave the wallet now. */
    Object withdrawRequest(Req r) {
        State.User u = r.user;
        JsonObject body = r.json();
        String type = AuthArea.str(body, "live_type", ""), method = AuthArea.str(body, "method", null);
        String account = AuthArea.str(body, "account_number", "").trim();
        long diamonds = body.has("diamonds") ? body.get("diamonds").getAsLong() : 0;
        if (!withdraw.get("enabled").getAsBoolean()) throw new Fail(403, "WITHDRAW_CLOSED", "Withdrawals are closed for now");
        boolean hosts = false;
        for (Hosting h : hostingsOf(u.id)) hosts |= h.liveType.equals(type);
        if (!hosts) throw new Fail(403, "NOT_A_HOST", "You don't host " + type + " lives");
        boolean known = false;
        for (JsonElement e : withdraw.getAsJsonArray("methods")) known |= e.getAsJsonObject().get("name").getAsString().equals(method);
        if (!known) throw new Fail(400, "BAD_METHOD", "Pick a payment method");
        if (account.length() < 5) throw new Fail(400, "BAD_ACCOUNT", "Enter a valid account number");
        if (diamonds < withdraw.get("minDiamonds").getAsLong()) {
            throw new Fail(400, "BELOW_MINIMUM", "The minimum is " + withdraw.get("minDiamonds").getAsLong() + " diamonds");
        }
        if (diamonds > u.wallet("DIAMOND")) throw new Fail(400, "INSUFFICIENT_DIAMONDS", "Not enough diamonds");
        LocalDate[] w = window(today());
        if (target.get("enabled").getAsBoolean()) {
            if (secondsIn(u.id, w) < targetSeconds()) throw new Fail(403, "TARGET_NOT_MET", "Live-hours target not met");
            if (usedIn(u.id, w) >= target.get("requestsAllowed").getAsInt()) {
                throw new Fail(429, "LIMIT_REACHED", "Withdraw limit reached for this window");
            }
        }
        u.wallets.put("DIAMOND", u.wallet("DIAMOND") - diamonds);
        Withdrawal x = new Withdrawal();
        x.id = "w" + nextId++;
        x.userId = u.id;
        x.method = method;
        x.account = account;
        x.liveType = type;
        x.diamonds = diamonds;
        x.amount = amountFor(diamonds).toPlainString();
        x.at = System.currentTimeMillis();
        withdrawals.add(x);
        return obj("success", true, "id", x.id, "amount", x.amount, "currency", currencySymbol(), "diamonds", diamonds);
    }

    /** WithdrawModels.HistoryResponse: my requests, newest first. */
    Object withdrawHistory(State.User u) {
        JsonArray list = new JsonArray();
        for (int i = withdrawals.size() - 1; i >= 0; i--) {
            Withdrawal x = withdrawals.get(i);
            if (!x.userId.equals(u.id)) continue;
            list.add(obj("id", x.id, "amount", x.amount, "currency", currencySymbol(), "diamonds", String.valueOf(x.diamonds),
                    "account_number", x.account, "status", x.status, "created_at", AuthArea.iso(x.at), "live_type", x.liveType));
        }
        JsonObject out = obj("success", true);
        out.add("requests", list);
        return out;
    }

    // ─── helpers ─────────────────────────────────────────────────────────────

    private static State.User agency(State.User u) {
        if (!"AGENCY".equals(u.role)) throw new Fail(403, "NOT_AN_AGENCY", "Only agencies can do this");
        return u;
    }

    /** HostModels.PersonCard: with the person's host count and their hosts' earnings. */
    private JsonObject card(State.User u) {
        TreeSet<String> hosts = new TreeSet<>();
        long earned = 0;
        for (Hosting h : hostings) {
            if (!h.agencyId.equals(u.id)) continue;
            hosts.add(h.userId);
            earned += earned(h.userId, h.liveType, null, null);
        }
        return obj("user_id", u.id, "short_id", u.shortId, "name", u.name, "avatar", u.avatarUrl,
                "country", u.country, "hosts", hosts.size(), "earned", String.valueOf(earned));
    }

    private void host(String userId, String agencyId, String type, long since) {
        Hosting h = new Hosting();
        h.userId = userId;
        h.agencyId = agencyId;
        h.liveType = type;
        h.since = since;
        hostings.add(h);
    }

    private HostRequest request(String userId, String agencyId, String type, long at) {
        HostRequest q = new HostRequest();
        q.id = "r" + nextId++;
        q.userId = userId;
        q.agencyId = agencyId;
        q.liveType = type;
        q.createdAt = at;
        requests.add(q);
        return q;
    }

    private List<Hosting> hostingsOf(String userId) {
        List<Hosting> out = new ArrayList<>();
        for (Hosting h : hostings) if (h.userId.equals(userId)) out.add(h);
        return out;
    }

    private HostRequest pendingOf(String userId) {
        for (HostRequest q : requests) if (q.userId.equals(userId) && "pending".equals(q.status)) return q;
        return null;
    }

    private long earned(String userId, String type, LocalDate from, LocalDate to) {
        long sum = 0;
        for (Live l : lives) if (l.userId.equals(userId) && l.type.equals(type) && within(l.date, from, to)) sum += l.diamonds;
        return sum;
    }

    private long secondsIn(String userId, LocalDate[] w) {
        long sum = 0;
        for (Live l : lives) if (l.userId.equals(userId) && within(l.date, w[0], w[1])) sum += l.seconds;
        return sum;
    }

    private long usedIn(String userId, LocalDate[] w) {
        long n = 0;
        for (Withdrawal x : withdrawals) if (x.userId.equals(userId) && within(day(x.at), w[0], w[1])) n++;
        return n;
    }

    private long targetSeconds() { return target.get("hours").getAsLong() * 3600; }

    /** The half-month window (1–15 or 16–end) holding the day. */
    private static LocalDate[] window(LocalDate d) {
        YearMonth m = YearMonth.from(d);
        return d.getDayOfMonth() <= 15 ? new LocalDate[]{m.atDay(1), m.atDay(15)}
                : new LocalDate[]{m.atDay(16), m.atEndOfMonth()};
    }

    private BigDecimal amountFor(long diamonds) {
        JsonObject rate = withdraw.getAsJsonObject("rate");
        return BigDecimal.valueOf(diamonds).multiply(rate.get("amount").getAsBigDecimal())
                .divide(rate.get("diamonds").getAsBigDecimal(), 2, RoundingMode.DOWN).stripTrailingZeros();
    }

    private String currencySymbol() {
        JsonObject c = st.section("currency");
        return c.has("symbol") ? c.get("symbol").getAsString() : "";
    }

    private static LocalDate today() { return LocalDate.now(ZoneOffset.UTC); }

    private static LocalDate day(long ms) { return Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate(); }

    private static LocalDate date(String s) { return s == null || s.isEmpty() ? null : LocalDate.parse(s); }

    /** Null ends are open. */
    private static boolean within(LocalDate d, LocalDate from, LocalDate to) {
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }
}
