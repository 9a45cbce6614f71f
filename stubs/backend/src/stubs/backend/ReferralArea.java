/*
 * Stand-in for the app's backend, referral area (network.ReferralApi: referral/me, referral/apply).
 * A user's code is their short ID and their link the latest-app link carrying it. Who joined with
 * whose code is kept here (seeded from data/referral.json). Applying a code is allowed once, within
 * the seed's hours of joining, never one's own and only a known one; it pays both sides their
 * diamonds and counts the inviter's INVITE tasks. Users are read from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class ReferralArea {

    /** The invitee joined with the inviter's code; each was paid their reward. */
    public static final class Referral {
        public String inviter, invitee;
        public long at;
        public long inviterReward;
    }

    public boolean enabled;
    public long rewardInviter, rewardInvitee;
    public int applyHours;
    /** Latest last. */
    public final List<Referral> referrals = new ArrayList<>();

    private ReferralArea() {}

    static void register(Backend b) {
        State st = b.state();
        ReferralArea a = new ReferralArea();
        JsonObject seed = State.data("referral");
        a.enabled = seed.get("enabled").getAsBoolean();
        a.rewardInviter = seed.get("rewardInviter").getAsLong();
        a.rewardInvitee = seed.get("rewardInvitee").getAsLong();
        a.applyHours = seed.get("applyHours").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("referrals")) {
            Referral r = Backend.GSON.fromJson(e, Referral.class);
            r.at = System.currentTimeMillis();
            a.referrals.add(r);
        }
        st.referral = a;
        b.api("GET", "referral/me", Access.USER, r -> a.mine(st, r.user));
        b.api("POST", "referral/apply", Access.USER, r -> a.apply(st, r));
    }

    Referral referralOf(String invitee) {
        for (Referral r : referrals) if (r.invitee.equals(invitee)) return r;
        return null;
    }

    boolean canApply(State.User u) {
        return referralOf(u.id) == null
                && System.currentTimeMillis() - u.createdAt <= applyHours * 3_600_000L;
    }

    /** ReferralApi.Mine: invitees latest first, today in UTC. */
    Object mine(State st, State.User u) {
        long dayStart = Instant.now().atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli();
        JsonArray invitees = new JsonArray();
        long earned = 0;
        int today = 0;
        for (int i = referrals.size() - 1; i >= 0; i--) {
            Referral r = referrals.get(i);
            if (!r.inviter.equals(u.id)) continue;
            State.User f = st.user(r.invitee);
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("name", f.name);
            o.addProperty("avatarUrl", f.avatarUrl);
            o.addProperty("code", f.shortId);
            o.addProperty("joinedAt", AuthArea.iso(r.at));
            o.addProperty("reward", String.valueOf(r.inviterReward));
            invitees.add(o);
            earned += r.inviterReward;
            if (r.at >= dayStart) today++;
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("enabled", enabled);
        out.addProperty("code", u.shortId);
        out.addProperty("link", st.linkUrl(st.links.get("letest_app_link")) + "?ref=" + u.shortId);
        out.addProperty("rewardInviter", String.valueOf(rewardInviter));
        out.addProperty("rewardInvitee", String.valueOf(rewardInvitee));
        out.addProperty("earned", String.valueOf(earned));
        out.addProperty("invitedTotal", invitees.size());
        out.addProperty("invitedToday", today);
        out.add("invitees", invitees);
        Referral mine = referralOf(u.id);
        if (mine != null) {
            JsonObject by = new JsonObject();
            by.addProperty("code", st.user(mine.inviter).shortId);
            by.addProperty("name", st.user(mine.inviter).name);
            out.add("referredBy", by);
        }
        out.addProperty("canApply", enabled && canApply(u));
        out.addProperty("applyHours", applyHours);
        return out;
    }

    /** ReferralApi.ApplyBody {code} → ApplyResponse. */
    Object apply(State st, Req r) {
        String code = AuthArea.str(r.json(), "code", "").trim();
        State.User inviter = null;
        for (State.User x : st.users.values()) if (code.equals(x.shortId)) inviter = x;
        if (!enabled) throw new Fail(403, "REFERRAL_DISABLED", "Invitations are closed");
        if (referralOf(r.user.id) != null) throw new Fail(409, "ALREADY_APPLIED", "You already used a friend's code");
        if (!canApply(r.user)) throw new Fail(403, "APPLY_EXPIRED", "Codes can only be entered within " + applyHours + " hours of joining");
        if (inviter == r.user) throw new Fail(400, "OWN_CODE", "You can't use your own code");
        if (inviter == null) throw new Fail(404, "UNKNOWN_CODE", "No one has this code");
        Referral ref = new Referral();
        ref.inviter = inviter.id;
        ref.invitee = r.user.id;
        ref.at = System.currentTimeMillis();
        ref.inviterReward = rewardInviter;
        referrals.add(ref);
        inviter.wallets.put("DIAMOND", inviter.wallet("DIAMOND") + rewardInviter);
        r.user.wallets.put("DIAMOND", r.user.wallet("DIAMOND") + rewardInvitee);
        st.tasks.count(inviter.id, "INVITE");
        JsonObject out = AuthArea.ok("Code applied: you got " + rewardInvitee + " diamonds");
        out.addProperty("reward", String.valueOf(rewardInvitee));
        return out;
    }
}
