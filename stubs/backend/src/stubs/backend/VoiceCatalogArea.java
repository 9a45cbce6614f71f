/*
 * Stand-in for the app's backend, the legacy look-ups the voice room reads (network.room.ApiService):
 * gift categories and gifts by category (seeded in data/voice.json), sending a gift (paid from the
 * sender's diamonds, counted to the receivers' income and, in a voice room, to the room's ranking,
 * seats and team PK), emoji by category, a user's details, the own profile with its active
 * decorations, and a user's level. Users and wallets are read from State, rooms from VoiceArea.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Req;

/**
 * Registers catalogue and profile handlers on the Backend, each answering with Gson objects built
 * from VoiceArea's seed JSON and State's users. gifts resolves a category name to its id, filters
 * the gifts, then cuts a page out by offset or by page number. send checks the gift, the quantity
 * and every receiver before it calls VoiceArea.pay for the whole amount, then adds each receiver's
 * share to their INCOME wallet and, for a VOICE_ROOM context, records it in that room through
 * given. userItem builds the user shape shared by the details and own-profile handlers.
 */
final class VoiceCatalogArea {

    private VoiceCatalogArea() {}

    static void register(Backend b, VoiceArea v) {
        State st = b.state();
        b.api("GET", "gift/get_categories.php", Access.USER, r -> VoiceArea.list(v.seed.getAsJsonArray("giftCategories")));
        b.api("GET", "gift/list.php", Access.USER, r -> gifts(v, r));
        b.api("POST", "gift/send.php", Access.USER, r -> send(st, v, r));
        b.api("GET", "emoji/get_categories.php", Access.USER, r -> VoiceArea.list(v.seed.getAsJsonArray("emojiCategories")));
        b.api("GET", "emoji/get_emojis.php", Access.USER, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : v.seed.getAsJsonArray("emojis")) {
                String c = r.query("category_id");
                if (c == null || e.getAsJsonObject().get("category_id").getAsString().equals(c)) out.add(e);
            }
            return VoiceArea.list(out);
        });
        b.api("GET", "user/get_user_details.php", Access.USER, r -> {
            State.User u = st.user(r.query("user_id"));
            if (u == null) throw new Fail(404, "USER_NOT_FOUND", "User not found");
            JsonObject out = userItem(st, u);
            out.addProperty("success", true);
            return out;
        });
        b.api("POST", "user/get_profile.php", Access.USER, r -> {
            JsonObject out = userItem(st, r.user);
            out.addProperty("success", true);
            return out;
        });
        b.api("GET", "admin/levels/global/get_user_level_privilages.php", Access.USER, r -> {
            State.User u = st.user(r.query("user_id"));
            if (u == null) throw new Fail(404, "USER_NOT_FOUND", "User not found");
            int level = v.level(u.id);
            JsonObject current = new JsonObject();
            current.addProperty("id", level);
            current.addProperty("name", "Lv." + level);
            current.addProperty("icon", "levels/lv" + level + ".png");
            current.addProperty("recharge", level * 100);
            JsonObject data = new JsonObject();
            data.addProperty("user_id", u.id);
            data.add("current_level", current);
            JsonObject out = AuthArea.ok(null);
            out.add("data", data);
            return out;
        });
    }

    /** By category name (page, limit) or by category id (limit, offset). */
    static Object gifts(VoiceArea v, Req r) {
        String byName = r.query("category"), byId = r.query("category_id");
        if (byName != null) {
            for (JsonElement c : v.seed.getAsJsonArray("giftCategories")) {
                if (c.getAsJsonObject().get("name").getAsString().equals(byName)) byId = c.getAsJsonObject().get("id").getAsString();
            }
        }
        List<JsonElement> all = new ArrayList<>();
        for (JsonElement g : v.seed.getAsJsonArray("gifts")) {
            if (byId == null || g.getAsJsonObject().get("category_id").getAsString().equals(byId)) all.add(g);
        }
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "50"));
        int offset = r.query("offset") != null ? Integer.parseInt(r.query("offset"))
                : (Integer.parseInt(r.query.getOrDefault("page", "1")) - 1) * limit;
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(all.get(i));
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total_items", all.size());
        pagination.addProperty("total_pages", (all.size() + limit - 1) / limit);
        pagination.addProperty("current_page", offset / limit + 1);
        pagination.addProperty("limit", limit);
        JsonObject out = VoiceArea.list(page);
        out.add("pagination", pagination);
        return out;
    }

    /** GiftSendRequest: one or more receivers, each gets quantity gifts; the sender pays for all first. */
    static Object send(State st, VoiceArea v, Req r) {
        JsonObject body = r.json();
        JsonObject gift = null;
        for (JsonElement g : v.seed.getAsJsonArray("gifts")) {
            if (g.getAsJsonObject().get("id").getAsInt() == body.get("gift_id").getAsInt()) gift = g.getAsJsonObject();
        }
        if (gift == null) throw new Fail(404, "NO_SUCH_GIFT", "No such gift");
        int quantity = body.has("quantity") ? body.get("quantity").getAsInt() : 1;
        if (quantity < 1) throw new Fail(400, "BAD_QUANTITY", "Send at least one gift");
        List<State.User> to = new ArrayList<>();
        JsonElement ids = body.get("receiver_id");
        for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : List.of(ids)) {
            State.User u = st.user(id.getAsString());
            if (u == null) throw new Fail(404, "USER_NOT_FOUND", "Receiver not found");
            if (u.id.equals(r.user.id)) throw new Fail(400, "SELF_GIFT", "You can't send a gift to yourself");
            to.add(u);
        }
        if (to.isEmpty()) throw new Fail(400, "NO_RECEIVER", "Choose who gets the gift");
        long each = gift.get("price").getAsLong() * quantity;
        v.pay(r.user, each * to.size());
        VoiceArea.Room room = "VOICE_ROOM".equals(AuthArea.str(body, "context_type", ""))
                ? v.room(AuthArea.str(body, "context_id", "")) : null;
        for (State.User u : to) {
            u.wallets.put("INCOME", u.wallet("INCOME") + each);
            if (room != null) v.given(room, r.user.id, u.id, each);
        }
        JsonObject out = AuthArea.ok("Gift sent");
        out.add("gift", gift);
        out.addProperty("receiver_revenue", each);
        if (room != null) {
            out.addProperty("room_contribution", room.total());
            out.addProperty("host_revenue", room.income(room.owner));
            out.addProperty("host_user_id", room.owner);
        }
        return out;
    }

    /** SearchUserItem / UserDetailResponse: users, user_profile and active_decorations. */
    static JsonObject userItem(State st, State.User u) {
        VoiceArea v = st.voice;
        JsonObject users = new JsonObject();
        users.addProperty("user_id", u.id);
        users.addProperty("name", u.name);
        users.addProperty("gender", u.gender);
        users.addProperty("profile_img", u.avatarUrl);
        users.addProperty("female".equals(u.gender) ? "female_level" : "male_level", v.level(u.id));
        users.addProperty("diamonds", u.wallet("DIAMOND"));
        users.addProperty("active_frame_url", v.decoration(u.id, "frame"));
        users.addProperty("active_vehicles_url", v.decoration(u.id, "vehicles"));
        JsonObject profile = new JsonObject();
        profile.addProperty("name", u.name);
        profile.addProperty("profile_img", u.avatarUrl);
        profile.addProperty("profile_img_full_url", u.avatarUrl);
        profile.addProperty("gender", u.gender);
        profile.addProperty("country", u.country);
        JsonObject decorations = new JsonObject();
        for (String kind : new String[] {"frame", "vehicles"}) {
            if (v.decoration(u.id, kind) == null) continue;
            JsonObject d = new JsonObject();
            d.addProperty("image_url", v.decoration(u.id, kind));
            decorations.add(kind, d);
        }
        JsonObject out = new JsonObject();
        out.add("users", users);
        out.add("user_profile", profile);
        out.add("active_decorations", decorations);
        return out;
    }
}
