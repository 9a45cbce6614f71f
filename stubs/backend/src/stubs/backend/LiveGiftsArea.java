/*
 * Stand-in for the app's backend, gifts as the live room sends them (network.GiftApi: the gift
 * catalog and gifts/send), kept apart until the chat area's gifts join it: the catalog from
 * data/live_gifts.json; a send charges the sender price x quantity per receiver, credits each
 * receiver, answers a repeated clientRef with the first answer, and in a room context (LIVE,
 * VOICE) hands the gift to RoomsArea (earnings, totals, PK score, ticker). Users from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

public final class LiveGiftsArea {

    public final JsonObject catalog;
    /** Answers by clientRef, for repeated sends. */
    public final Map<String, JsonObject> sent = new HashMap<>();

    private LiveGiftsArea(JsonObject catalog) {
        this.catalog = catalog;
    }

    static void register(Backend b) {
        State st = b.state();
        LiveGiftsArea g = new LiveGiftsArea(State.data("live_gifts"));
        b.api("GET", "gifts", Access.USER, r -> {
            JsonObject out = g.catalog.deepCopy();
            out.remove("_about");
            out.addProperty("success", true);
            return out;
        });
        b.api("POST", "gifts/send", Access.USER, r -> g.send(st, r));
    }

    JsonObject gift(int id) {
        for (JsonElement c : catalog.getAsJsonArray("categories")) {
            for (JsonElement x : c.getAsJsonObject().getAsJsonArray("gifts")) {
                if (x.getAsJsonObject().get("id").getAsInt() == id) return x.getAsJsonObject();
            }
        }
        throw new Fail(404, "NOT_FOUND", "No such gift");
    }

    Object send(State st, Req r) {
        JsonObject body = r.json();
        String ref = AuthArea.str(body, "clientRef", null);
        if (ref != null && sent.containsKey(ref)) {
            JsonObject again = sent.get(ref).deepCopy();
            again.addProperty("duplicated", true);
            return again;
        }
        JsonObject gift = gift(body.get("giftId").getAsInt());
        int quantity = Math.max(1, body.get("quantity").getAsInt());
        List<State.User> to = new ArrayList<>();
        JsonArray ids = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("receivers")) {
            State.User u = st.rooms.target(e.getAsString());
            if (u.id.equals(r.user.id)) throw new Fail(400, "SELF_GIFT", "You can't send a gift to yourself");
            to.add(u);
            ids.add(u.id);
        }
        if (to.isEmpty()) throw new Fail(400, "NO_RECEIVER", "Choose a receiver");
        long each = gift.get("price").getAsLong() * quantity;
        long charge = each * to.size();
        if (r.user.wallet("DIAMOND") < charge) throw new Fail(400, "INSUFFICIENT_BALANCE", "Not enough diamonds");
        r.user.wallets.put("DIAMOND", r.user.wallet("DIAMOND") - charge);
        for (State.User u : to) u.wallets.put("DIAMOND", u.wallet("DIAMOND") + each);
        String context = AuthArea.str(body, "context", "");
        if (("LIVE".equals(context) || "VOICE".equals(context)) && body.has("contextId")) {
            st.rooms.gifted(body.get("contextId").getAsString(), r.user, to, each);
        }
        JsonObject out = AuthArea.ok(null);
        out.addProperty("balance", String.valueOf(r.user.wallet("DIAMOND")));
        out.add("gift", gift);
        out.addProperty("quantity", quantity);
        out.addProperty("hostGain", String.valueOf(charge));
        RoomsArea.Room room = body.has("contextId") ? st.rooms.rooms.get(body.get("contextId").getAsString()) : null;
        out.addProperty("totalDiamond", room != null ? room.diamonds : charge);
        out.add("receivers", ids);
        out.addProperty("duplicated", false);
        if (ref != null) sent.put(ref, out);
        return out;
    }
}
