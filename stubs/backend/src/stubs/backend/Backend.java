/*
 * Stand-in for the app's REST backend, which can't be had here. An in-process HTTP server on the
 * loopback address that serves the app's "api/v1/" paths from the in-memory State (seeded from
 * data/seed.json), checks SecurityInterceptor's signature headers and the bearer token, and serves
 * the small pages its links point at. Areas (AuthArea, ConfigArea, ...) register their routes here.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Backend {

    /** What a route checks before its handler runs. */
    public enum Access {
        /** Nothing: plain pages and files (opened by a browser or an image loader). */
        PAGE,
        /** Signature only, and answered during maintenance too (app config and links). */
        APP,
        /** Signature only (sign-in, token refresh, last provider). */
        OPEN,
        /** Signature and a live bearer token. */
        USER
    }

    /** Answers one request: a Reply, or any object sent as JSON with status 200. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** Told of each USER request a handler answered without failing, with its answer. */
    public interface After {
        void done(Req req, Object out);
    }

    /** Thrown by a handler when the request is another area's (its room, say): the next route that matches answers. */
    public static final class Pass extends RuntimeException {
        public Pass() {
            super(null, null, false, false);
        }
    }

    /** Thrown by handlers (and the checks) to answer with an error in ApiModels.ApiError's shape. */
    public static final class Fail extends RuntimeException {
        final int status;
        final String code;

        public Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A non-JSON or non-200 answer. */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request as handlers see it. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> query;
        public final byte[] raw;
        public final HttpExchange exchange;
        /** Set for USER routes. */
        public State.User user;
        public State.Session session;

        Req(HttpExchange ex, String path, Map<String, String> params, byte[] raw) {
            this.exchange = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = path;
            this.params = params;
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
            this.raw = raw;
        }

        public String param(String name) { return params.get(name); }

        public String query(String name) { return query.get(name); }

        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        public String text() { return new String(raw, StandardCharsets.UTF_8); }

        /** The body as a JSON object; empty when there is none. */
        public JsonObject json() {
            String t = text().trim();
            return t.isEmpty() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
        }

        public <T> T body(Class<T> type) { return GSON.fromJson(text(), type); }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Access access;
        final Handler handler;

        Route(String method, String pattern, Access access, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.access = access;
            this.handler = handler;
        }

        /** Path parameters when the path fits the pattern, else null. */
        Map<String, String> match(String[] path) {
            if (path.length != parts.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), decode(path[i]));
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    public static final String API = "/api/v1/";
    static final Gson GSON = new Gson();

    private final State state;
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final List<After> afters = new ArrayList<>();

    private Backend(State state, int port) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
    }

    /** Starts on the port (0 = a free one) with the state seeded from seed.json. */
    public static Backend start(int port) throws IOException {
        return start(port, State.fromSeed());
    }

    public static Backend start(int port, State state) throws IOException {
        Backend b = new Backend(state, port);
        AuthArea.register(b);
        ConfigArea.register(b);
        ScreensArea.register(b);
        BlocksArea.register(b);
        MonitorArea.register(b);
        WalletArea.register(b);
        WorkCenterArea.register(b);
        StoreArea.register(b);
        LevelsArea.register(b);
        TasksArea.register(b);
        ReferralArea.register(b);
        LeaderboardArea.register(b);
        FeedArea.register(b);
        SocialArea.register(b);
        ChatArea.register(b);
        OfficialArea.register(b);
        GiftsArea.register(b);
        RoomsArea.register(b);
        PkArea.register(b);
        VoiceArea.register(b);
        CallsArea.register(b);
        b.server.start();
        state.baseUrl = b.baseUrl();
        return b;
    }

    /** Adds an api/v1 route; the pattern is relative ("users/{id}/profile"). */
    public Backend api(String method, String pattern, Access access, Handler handler) {
        routes.add(new Route(method, API + pattern, access, handler));
        return this;
    }

    /** Adds an unchecked route at an absolute path ("/pages/{name}"). */
    public Backend page(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, Access.PAGE, handler));
        return this;
    }

    /** Lets an area follow what users do in other areas (tasks count follows, boards count gifts). */
    public Backend after(After a) {
        afters.add(a);
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    /** http://LOOPBACK:PORT/ (the app appends "api/v1/"). */
    public String baseUrl() {
        String host = server.getAddress().getAddress().getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        return "http://" + host + ":" + port() + "/";
    }

    public State state() { return state; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Sets the settings the native-key stand-in hands to the app: base URL and both keys. */
    public void useSettings() {
        System.setProperty("phm.baseUrl", baseUrl());
        System.setProperty("phm.deviceKey", state.deviceKey);
        System.setProperty("phm.hmacKey", state.hmacKey);
    }

    // ------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String[] segments = rawPath.split("/");
            String method = ex.getRequestMethod().toUpperCase();
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object out = null;
            boolean answered = false;
            synchronized (state) {
                for (Route route : routes) {
                    if (!route.method.equals(method)) continue;
                    Map<String, String> params = route.match(segments);
                    if (params == null) continue;
                    Req req = new Req(ex, rawPath, params, raw);
                    if (route.access != Access.PAGE) checkSignature(ex, method, raw);
                    if (state.maintenanceActive() && route.access != Access.APP && route.access != Access.PAGE) {
                        throw new Fail(503, "MAINTENANCE", state.maintenanceMessage());
                    }
                    if (route.access == Access.USER) authenticate(req);
                    try {
                        out = route.handler.handle(req);
                    } catch (Pass p) {
                        continue;
                    }
                    if (route.access == Access.USER) for (After a : afters) a.done(req, out);
                    answered = true;
                    break;
                }
            }
            if (!answered) throw new Fail(404, "NOT_FOUND", "No route for " + method + " " + rawPath);
            if (out instanceof Reply) send(ex, (Reply) out);
            else send(ex, new Reply(200, "application/json; charset=utf-8",
                    GSON.toJson(out).getBytes(StandardCharsets.UTF_8)));
        } catch (Fail f) {
            send(ex, error(f.status, f.code, f.getMessage()));
        } catch (Exception e) {
            send(ex, error(500, "SERVER_ERROR", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** As SecurityInterceptor signs: ts.METHOD.encodedPath[?encodedQuery].body (multipart: ""). */
    private void checkSignature(HttpExchange ex, String method, byte[] raw) {
        String device = ex.getRequestHeaders().getFirst("x-device-key");
        String ts = ex.getRequestHeaders().getFirst("x-timestamp");
        String sig = ex.getRequestHeaders().getFirst("x-signature");
        if (device == null || !device.equals(state.deviceKey)) {
            throw new Fail(403, "INVALID_DEVICE", "Unknown device key");
        }
        long sent;
        try {
            sent = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            throw new Fail(403, "INVALID_TIMESTAMP", "Missing or bad timestamp");
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - sent) > state.signatureWindowSeconds) {
            throw new Fail(403, "INVALID_TIMESTAMP", "Request timestamp outside the window");
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = type != null && type.startsWith("multipart/") ? "" : new String(raw, StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getRawPath() + (query != null && !query.isEmpty() ? "?" + query : "");
        String expected = hmacHex(state.hmacKey, ts + "." + method + "." + path + "." + body);
        if (sig == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                sig.getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(403, "INVALID_SIGNATURE", "Bad request signature");
        }
    }

    /** Bearer → live session → user; a disabled account answers ACCOUNT_DISABLED. */
    private void authenticate(Req req) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw new Fail(401, "UNAUTHORIZED", "Missing token");
        State.Session s = state.sessionByAccess(auth.substring(7));
        if (s == null) throw new Fail(401, "UNAUTHORIZED", "Unknown token");
        if (s.accessExpiresAt <= System.currentTimeMillis()) throw new Fail(401, "TOKEN_EXPIRED", "Token expired");
        State.User u = state.users.get(s.userId);
        if (u.disabled()) throw new Fail(403, "ACCOUNT_DISABLED", u.disabledMessage());
        req.session = s;
        req.user = u;
    }

    /** {statusCode, code, message}: ApiModels.ApiError reads statusCode and message. */
    static Reply error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", status);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
    }

    public static String hmacHex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Start command: port from the first argument or -Dphm.port (default: a free one), seed from
     * -Dphm.seed (see State.fromSeed). Prints the base URL, then the settings the app needs.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("phm.port", "0"));
        Backend b = start(port);
        System.out.println(b.baseUrl());
        System.out.println("phm.deviceKey=" + b.state.deviceKey);
        System.out.println("phm.hmacKey=" + b.state.hmacKey);
    }
}
