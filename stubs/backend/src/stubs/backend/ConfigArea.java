/*
 * Stand-in for the app's backend, app area: the remote app config, the named links (in both the
 * AppLinksResponse shape and the legacy LinksResponse shape, on the one app/links path), and the
 * small HTML pages those links point at. All from State.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stubs.backend.Backend.Access;
import stubs.backend.Backend.Fail;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;

final class ConfigArea {

    private ConfigArea() {}

    static void register(Backend b) {
        State st = b.state();
        b.api("GET", "app/config", Access.APP, r -> st.configJson());
        b.api("GET", "app/links", Access.APP, r -> links(st, r));
        b.page("GET", "/pages/{name}", r -> page(st, r));
    }

    /** Every link, or only link_key's: as links/details (AppLinksResponse) and data (LinksResponse). */
    static Object links(State st, Req r) {
        String only = r.query("link_key");
        JsonObject map = new JsonObject();
        JsonArray details = new JsonArray();
        JsonArray data = new JsonArray();
        int n = 0;
        for (State.Link l : st.links.values()) {
            n++;
            if (only != null && !only.equals(l.key)) continue;
            String url = st.linkUrl(l);
            map.addProperty(l.key, url);
            JsonObject d = new JsonObject();
            d.addProperty("key", l.key);
            d.addProperty("name", l.name);
            d.addProperty("url", url);
            d.addProperty("description", l.description);
            details.add(d);
            JsonObject legacy = new JsonObject();
            legacy.addProperty("id", n);
            legacy.addProperty("name", l.name);
            legacy.addProperty("link_key", l.key);
            legacy.addProperty("description", l.description);
            legacy.addProperty("link_url", url);
            legacy.addProperty("status", 1);
            data.add(legacy);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("message", data.size() + " links");
        out.add("links", map);
        out.add("details", details);
        out.add("data", data);
        return out;
    }

    /** The page a relative link "pages/NAME" points at: its name and description. */
    static Object page(State st, Req r) {
        for (State.Link l : st.links.values()) {
            if (l.url.equals("pages/" + r.param("name"))) {
                return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(l.name)
                        + "</title></head><body><h1>" + esc(l.name) + "</h1><p>" + esc(l.description)
                        + "</p></body></html>");
            }
        }
        throw new Fail(404, "NOT_FOUND", "No such page");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
