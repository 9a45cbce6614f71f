package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.CalbeTroEngine;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.RoomChat;
import com.calbetro.zagolive.room.RoomEngine;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.sdk.Channels;

/**
 * The live room in tests: the app's user signed in, the room screens the app opens, and other
 * users in the same JVM as peers (their own requests to the backend, their own media engine and
 * chat in the stand-in registry).
 */
final class LiveHarness {

    static final Gson GSON = new Gson();
    private static final List<ActivityController<LiveStreaming>> OPENED = new ArrayList<>();
    private static final List<Peer> PEERS = new ArrayList<>();

    private LiveHarness() {}

    /** Signs the app's user in (a later test finds them signed in), with camera and mic allowed. */
    static MainActivity signIn(String email, String name) {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity first = launch();
        if (!first.isFinishing()) SignInTest.pickGoogleAccount(first, email, name);
        return follow(MainActivity.class);
    }

    /** The room screen the app started last, created and resumed. */
    static LiveStreaming followLive() {
        Intent[] found = new Intent[1];
        until(() -> {
            Intent next;
            while ((next = nextStarted()) != null) {
                if (next.getComponent() != null && LiveStreaming.class.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        ActivityController<LiveStreaming> c = Robolectric.buildActivity(LiveStreaming.class, found[0]).setup();
        OPENED.add(c);
        return c.get();
    }

    /** The host goes live from the Go Live tray's video tile and waits until they are on air. */
    static LiveStreaming goLive(MainActivity main, String roomId, String identity) {
        LiveStreaming.host(main, "My Room", 0);
        LiveStreaming live = followLive();
        until(() -> inChannel(roomId, identity) && state(st -> st.rooms.rooms.get(roomId).live));
        return live;
    }

    /** Ends what a test left open: the room screens it opened and its peers. */
    static void closeAll() {
        for (ActivityController<LiveStreaming> c : OPENED) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        OPENED.clear();
        for (Peer p : PEERS) p.leave();
        PEERS.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean inChannel(String roomId, String identity) {
        return Channels.members("livekit/" + roomId).stream().anyMatch(m -> m.id().equals(identity));
    }

    static State st() {
        try {
            return backend().state();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reads the backend's state under its lock. */
    static <T> T state(Function<State, T> read) {
        State st = st();
        synchronized (st) {
            return read.apply(st);
        }
    }

    /** Runs the main looper, its clock moving on, until the condition holds (15 s of real time). */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps OK on the room confirm dialog shown last. */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.confirmOkId).performClick();
    }

    static boolean shown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Whether any view with that id under root is on screen (it and its parents visible). */
    static boolean anyShown(View root, int id) {
        if (!shown(root)) return false;
        if (root.getId() == id) return true;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) if (anyShown(g.getChildAt(i), id)) return true;
        }
        return false;
    }

    /** Another user in the same JVM, as their own phone would act. */
    static final class Peer implements RoomEngine.Listener, RoomChat.Listener {
        final State.User user;
        private final String token;
        RoomModels.RoomSession session;
        CalbeTroEngine engine;
        RoomChat chat;
        final List<ChatMessage> heard = new ArrayList<>();

        Peer(String userId) {
            State st = st();
            synchronized (st) {
                user = st.user(userId);
                token = st.openSession(user, "peer-" + userId).accessToken;
            }
            PEERS.add(this);
        }

        /** A new user, with diamonds to spend. */
        static Peer fresh(String name, long diamonds) {
            State st = st();
            String id;
            synchronized (st) {
                State.User u = st.newUser();
                u.name = name;
                u.wallets.put("DIAMOND", diamonds);
                id = u.id;
            }
            return new Peer(id);
        }

        /** A request signed as SecurityInterceptor signs it; the answer's JSON, an error's too. */
        JsonObject call(String method, String path, Object body) {
            try {
                Backend b = backend();
                String json = body == null ? "" : GSON.toJson(body);
                String ts = String.valueOf(System.currentTimeMillis() / 1000);
                URL url = new URL(b.baseUrl() + "api/v1/" + path);
                String signed = url.getPath() + (url.getQuery() != null ? "?" + url.getQuery() : "");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod(method);
                c.setRequestProperty("x-device-key", b.state().deviceKey);
                c.setRequestProperty("x-timestamp", ts);
                c.setRequestProperty("x-signature", Backend.hmacHex(b.state().hmacKey, ts + "." + method + "." + signed + "." + json));
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Content-Type", "application/json");
                if (!json.isEmpty()) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                }
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        JsonObject post(String path, Object... keyValues) {
            HashMap<String, Object> body = new HashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) body.put((String) keyValues[i], keyValues[i + 1]);
            return call("POST", path, body);
        }

        /** Goes live in their own room, publishing camera and mic. */
        Peer goLive() {
            session = GSON.fromJson(post("rooms", "type", "LIVE"), RoomModels.RoomSession.class);
            return connect(true);
        }

        /** Joins a room and watches it. */
        Peer join(String roomId) {
            session = GSON.fromJson(post("rooms/" + roomId + "/join"), RoomModels.RoomSession.class);
            return connect(false);
        }

        private Peer connect(boolean video) {
            engine = new CalbeTroEngine(RuntimeEnvironment.getApplication());
            engine.setListener(this);
            engine.join(session.agora, video);
            chat = new RoomChat(RuntimeEnvironment.getApplication());
            chat.startCalbeTro(engine, this);
            until(engine::isJoined);
            return this;
        }

        void say(ChatMessage m) {
            chat.send(m, null);
        }

        boolean heard(String type) {
            return heard.stream().anyMatch(m -> type.equals(m.type) || type.equals(m.sig));
        }

        void leave() {
            if (chat != null) chat.release();
            if (engine != null) engine.leave();
            chat = null;
            engine = null;
        }

        @Override public void onJoined(int selfUid) {}
        @Override public void onUserJoined(int uid) {}
        @Override public void onUserLeft(int uid) {}
        @Override public void onRemoteVideoReady(int uid) {}
        @Override public void onSpeaking(Set<Integer> uids) {}
        @Override public void onTokenExpiring() {}
        @Override public void onConnectionLost() {}
        @Override public void onConnectionRestored() {}
        @Override public void onError(String message) {}
        @Override public void onChatMessage(String senderUid, ChatMessage msg) { heard.add(msg); }
        @Override public void onChatReady() {}
    }
}
