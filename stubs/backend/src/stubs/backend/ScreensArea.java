/*
 * Stand-in for the app's backend, for the endpoints only single screens use: the invite templates
 * of the link-invite screen (legacy invite_template/list.php) and the diamond seller's KYC
 * (diamond-seller/kyc: its status, and a submission that waits for review). All from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

/**
 * Registers three USER routes and answers them only from State: the invite templates with
 * is_active 1, sorted by sort_order (a missing one counts as 0); the caller's KYC record, which
 * reads as status NONE when there is none; and a KYC submission from a urlencoded body, allowed
 * only for a DIAMOND_SELLER with no record or a REJECTED one, which is stored as PENDING.
 */
final class ScreensArea {

    private ScreensArea() {}

    static void register(Backend b) {
        State st = b.state();
        b.api("GET", "invite_template/list.php", Access.USER, r -> templates(st));
        b.api("GET", "diamond-seller/kyc", Access.USER, r -> kyc(st.kyc.get(r.user.id), null));
        b.api("POST", "diamond-seller/kyc", Access.USER, r -> submitKyc(st, r));
    }

    /** The active templates (is_active 1) by sort_order, as InviteTemplateResponse. */
    static Object templates(State st) {
        List<JsonObject> active = new ArrayList<>();
        for (JsonElement e : st.inviteTemplates) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("is_active") && t.get("is_active").getAsInt() == 1) active.add(t);
        }
        active.sort(Comparator.comparingInt(t -> t.has("sort_order") ? t.get("sort_order").getAsInt() : 0));
        JsonArray data = new JsonArray();
        active.forEach(data::add);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("data", data);
        return out;
    }

    /** A new submission waits for review; one under review or approved can't be replaced. */
    static Object submitKyc(State st, Req r) {
        if (!"DIAMOND_SELLER".equals(r.user.role)) {
            throw new Fail(403, "NOT_A_SELLER", "Only diamond sellers can submit KYC");
        }
        State.Kyc old = st.kyc.get(r.user.id);
        if (old != null && !"REJECTED".equals(old.status)) {
            throw new Fail(409, "KYC_EXISTS", "KYC already submitted");
        }
        Map<String, String> f = form(r.text());
        State.Kyc k = new State.Kyc();
        k.fullName = f.get("full_name");
        k.idNumber = f.get("id_number");
        k.idFrontUrl = f.get("id_front_url");
        k.idBackUrl = f.get("id_back_url");
        for (String v : new String[]{k.fullName, k.idNumber, k.idFrontUrl, k.idBackUrl}) {
            if (v == null || v.trim().isEmpty()) {
                throw new Fail(400, "BAD_REQUEST", "Name, ID number and both ID photos are required");
            }
        }
        k.status = "PENDING";
        k.submittedAt = System.currentTimeMillis();
        st.kyc.put(r.user.id, k);
        return kyc(k, "KYC submitted");
    }

    /** As KycResponse; no submission reads as NONE. */
    static JsonObject kyc(State.Kyc k, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("message", message);
        out.addProperty("status", k != null ? k.status : "NONE");
        if (k != null) {
            out.addProperty("full_name", k.fullName);
            out.addProperty("id_number", k.idNumber);
            out.addProperty("note", k.note);
        }
        return out;
    }

    /** An application/x-www-form-urlencoded body. */
    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }
}
