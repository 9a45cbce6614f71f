package com.calbetro.zagolive.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calbetro.zagolive.network.model.RoomModels;
import com.google.gson.Gson;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmConstants;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;

import java.util.ArrayList;
import java.util.List;

public class RoomChat {

    private static final String TAG = "RoomChat";

    private static final Object RTM_LOCK = new Object();
    private static RtmClient sharedClient;
    private static String sharedKey;
    private static RoomChat currentOwner;
    private static boolean sharedLoggedIn;

    /**
     * One client is kept per process, keyed by "appId|uid". A different key releases the old
     * client and clears the shared login flag before a new one is created. Returns null if
     * creation throws.
     */
    public static RtmClient sharedClient(String appId, String uid) {
        String key = appId + "|" + uid;
        synchronized (RTM_LOCK) {
            if (sharedClient != null && !key.equals(sharedKey)) {
                try { RtmClient.release(); } catch (Exception e) { Log.w(TAG, "rtm release", e); }
                sharedClient = null; sharedKey = null; sharedLoggedIn = false;
            }
            if (sharedClient == null) {
                try {
                    RtmConfig.Builder b = new RtmConfig.Builder(appId, uid);
                    sharedClient = RtmClient.create(b.build());
                    sharedKey = key;
                } catch (Exception e) { Log.e(TAG, "rtm create failed", e); return null; }
            }
            return sharedClient;
        }
    }

    public static boolean isSharedLoggedIn() { synchronized (RTM_LOCK) { return sharedLoggedIn; } }
    public static void setSharedLoggedIn(boolean v) { synchronized (RTM_LOCK) { sharedLoggedIn = v; } }

    public interface Listener {
        void onChatMessage(String senderUid, ChatMessage msg);
        /** PK bridge: a message from the peer channel; default ignores it. */
        default void onPeerChatMessage(String senderUid, ChatMessage msg) {}
        void onChatReady();
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private RtmClient client;
    private Listener listener;
    private String channel, myUid = "";
    /** Set when attached to a client owned elsewhere; such a client is never logged in or unsubscribed here. */
    private boolean attached;
    private boolean loggedIn;
    /** Set when login or token renewal fails; later sends then fail instead of queuing. */
    private volatile boolean loginFailed;
    private boolean released;
    /** Messages sent before login completed (at most 20); flushed on login success, failed on login failure. */
    private final List<Pending> pendingOut = new ArrayList<>();
    private static final class Pending {
        final ChatMessage message; final Runnable onFailed;
        Pending(ChatMessage m, Runnable f) { message = m; onFailed = f; }
    }
    /** PK bridge: the peer channel whose messages are delivered via onPeerChatMessage. */
    private String pkChannel;

    public RoomChat(Context ctx) { context = ctx.getApplicationContext(); }

    private final RtmEventListener events = new RtmEventListener() {
        @Override public void onMessageEvent(MessageEvent event) {
            if (released || event == null || event.getMessage() == null) return;
            String json = String.valueOf(event.getMessage().getData());
            String fromUid = event.getPublisherId();
            // Echoes of our own publishes are dropped by publisher id.
            if (json.isEmpty() || fromUid == null || fromUid.equals(myUid)) return;
            String srcChannel = event.getChannelName();
            // The peer channel is checked first. Otherwise the own-channel filter below would drop
            // bridged messages. A null channel on either side lets the message through.
            boolean fromPeer = pkChannel != null && pkChannel.equals(srcChannel);
            if (!fromPeer) {
                if (channel != null && srcChannel != null && !channel.equals(srcChannel)) return;
            }
            ChatMessage msg;
            try { msg = gson.fromJson(json, ChatMessage.class); }
            catch (Exception e) { return; }
            // Schema whitelist: drop unknown `type`s before any dispatch.
            if (msg == null || msg.type == null || !ChatMessage.isWireType(msg.type)) return;
            main.post(() -> {
                // released is checked again because release() can run between the post and this
                // runnable.
                if (released || listener == null) return;
                if (fromPeer) listener.onPeerChatMessage(fromUid, msg);
                else listener.onChatMessage(fromUid, msg);
            });
        }
    };

    /** Own-client path: acquires the shared client, logs in (or renews the token), then subscribes. */
    public void start(String appId, RoomModels.RtmInfo rtm, Listener listener) {
        this.listener = listener;
        myUid = rtm.uid; channel = rtm.channelName;
        loginFailed = false;
        client = acquire(appId, rtm.uid);
        if (client == null) return;
        client.addEventListener(events);
        // The login state outlives RoomChat instances: a client that is still logged in gets its
        // token renewed rather than a second login.
        boolean alreadyIn; synchronized (RTM_LOCK) { alreadyIn = sharedLoggedIn; }
        ResultCallback<java.lang.Void> ready = new ResultCallback<java.lang.Void>() {
            @Override public void onSuccess(java.lang.Void v) {
                synchronized (RTM_LOCK) { sharedLoggedIn = true; }
                loggedIn = true;
                // loggedIn is already true here, so each drained message publishes instead of
                // being queued again.
                for (Pending p : drainPending()) send(p.message, p.onFailed);
                subscribe();
            }
            @Override public void onFailure(ErrorInfo e) {
                Log.e(TAG, "CHAT DEAD — rtm " + (alreadyIn ? "renew" : "login") + " failed for " + myUid + ": " + e);
                loginFailed = true;
                for (Pending p : drainPending()) if (p.onFailed != null) main.post(p.onFailed);
            }
        };
        if (alreadyIn) client.renewToken(rtm.token, ready);
        else client.login(rtm.token, ready);
    }

    /**
     * Uses a client that is already logged in and subscribed elsewhere: only registers the
     * listener, flushes queued messages and announces readiness. Never logs in or subscribes.
     */
    public void attach(RtmClient shared, String uid, String channelName, Listener listener) {
        this.listener = listener;
        myUid = uid; channel = channelName; client = shared;
        // loggedIn is set before draining so the queued sends publish straight away rather than
        // going back into the queue.
        attached = true; loggedIn = true;
        client.addEventListener(events);
        for (Pending p : drainPending()) send(p.message, p.onFailed);
        main.post(() -> { if (!released && this.listener != null) this.listener.onChatReady(); });
    }

    private void subscribe() {
        if (client == null || channel == null || released || !stillMine()) return;
        SubscribeOptions opts = new SubscribeOptions();
        opts.setWithMessage(true); opts.setWithPresence(true);
        Log.i(TAG, "subscribe → " + channel + " as " + myUid);
        client.subscribe(channel, opts, new ResultCallback<java.lang.Void>() {
            @Override public void onSuccess(java.lang.Void v) {
                Log.i(TAG, "subscribed ✓ " + channel);
                main.post(() -> { if (!released && listener != null) listener.onChatReady(); });
            }
            @Override public void onFailure(ErrorInfo e) { Log.e(TAG, "rtm subscribe failed: " + e); }
        });
    }

    /**
     * PK bridge: subscribe to the peer's channel (one-way: its messages are shown, nothing is
     * published to it). Does nothing for our own channel or the one already bridged.
     */
    public void subscribePk(String peerChannel) {
        // This needs a completed login. Any previous bridge is dropped before the new channel is
        // recorded.
        if (client == null || released || !loggedIn) return;
        if (peerChannel.equals(channel) || peerChannel.equals(pkChannel)) return;
        unsubscribePk();
        pkChannel = peerChannel;
        SubscribeOptions opts = new SubscribeOptions();
        opts.setWithMessage(true); opts.setWithPresence(false);
        Log.i(TAG, "PK bridge subscribe → " + peerChannel);
        client.subscribe(peerChannel, opts, new ResultCallback<java.lang.Void>() {
            @Override public void onSuccess(java.lang.Void v) { Log.i(TAG, "PK bridge ✓ " + peerChannel); }
            @Override public void onFailure(ErrorInfo e) {
                Log.e(TAG, "PK bridge subscribe failed: " + e);
                // Allow a later retry instead of wedging on a dead id.
                if (peerChannel.equals(pkChannel)) pkChannel = null;
            }
        });
    }

    /** PK over: drop the bridge subscription. */
    public void unsubscribePk() {
        String ch = pkChannel; pkChannel = null;
        if (ch != null && client != null) client.unsubscribe(ch, silent());
    }

    /**
     * The queue is copied and cleared under its lock, so send() and the failure callbacks run
     * outside it.
     */
    private java.util.List<Pending> drainPending() {
        synchronized (pendingOut) {
            java.util.List<Pending> out = new java.util.ArrayList<>(pendingOut);
            pendingOut.clear(); return out;
        }
    }

    public void send(ChatMessage m, Runnable onFailed) {
        // CalbeTro: ride the meeting channel instead of RTM.
        CalbeTroEngine looma = this.looma;
        if (looma != null) { looma.sendMessage(gson.toJson(m)); return; }
        // Queued messages are capped at 20. Once released, with no client, or with a full queue,
        // onFailed runs at once on the calling thread instead of being posted.
        if (client == null || channel == null || !loggedIn) {
            // Not logged in yet: queue while alive; fail once released, after a failed login, or
            // when the queue is full.
            if (!released && client != null && !loginFailed) {
                synchronized (pendingOut) {
                    if (pendingOut.size() < 20) { pendingOut.add(new Pending(m, onFailed)); return; }
                }
            }
            if (onFailed != null) onFailed.run();
            return;
        }
        PublishOptions po = new PublishOptions();
        po.setChannelType(RtmConstants.RtmChannelType.MESSAGE);
        // A retry count of 2 gives at most 3 publish attempts, about 800ms apart in total, before
        // onFailed.
        publishWithRetry(gson.toJson(m), po, onFailed, 2);
    }

    /** Up to 2 retries 400ms apart, re-checking the live connection before each shot. */
    private void publishWithRetry(String json, PublishOptions opts, Runnable onFailed, int retries) {
        // When the connection is gone, onFailed is posted to the main thread, the same as the
        // final failure below.
        if (client == null || channel == null) { if (onFailed != null) main.post(onFailed); return; }
        client.publish(channel, json, opts, new ResultCallback<java.lang.Void>() {
            @Override public void onSuccess(java.lang.Void v) {}
            @Override public void onFailure(ErrorInfo e) {
                if (retries > 0) main.postDelayed(() -> {
                    // Only retry on a still-live connection; otherwise report the failure.
                    if (client != null && channel != null && loggedIn)
                        publishWithRetry(json, opts, onFailed, retries - 1);
                    else if (onFailed != null) onFailed.run();
                }, 400);
                else { Log.e(TAG, "publish failed (no retries left): " + e); if (onFailed != null) main.post(onFailed); }
            }
        });
    }

    public void release() {
        released = true;
        CalbeTroEngine looma = this.looma; this.looma = null;
        if (looma != null) looma.removeMessageListener(loomaListener); loomaListener = null;
        RtmClient c = client; client = null; listener = null; loggedIn = false;
        if (c == null) return;
        // The listener is removed before the early returns, so even an attached instance stops
        // receiving events.
        c.removeEventListener(events);
        if (attached) return;                        // the attaching owner keeps the channel and the login
        if (pkChannel != null) { c.unsubscribe(pkChannel, silent()); pkChannel = null; }
        // Only the current owner of the shared client unsubscribes the chat channel.
        synchronized (RTM_LOCK) { if (currentOwner != this) return; currentOwner = null; }
        if (channel != null) c.unsubscribe(channel, silent());
    }

    private boolean stillMine() { synchronized (RTM_LOCK) { return currentOwner == this; } }

    private RtmClient acquire(String appId, String uid) {
        RtmClient c = sharedClient(appId, uid); if (c == null) return null;
        // The latest caller becomes the owner. An earlier instance then skips subscribe() through
        // stillMine() and leaves the chat channel alone in release().
        synchronized (RTM_LOCK) { currentOwner = this; }
        return c;
    }

    /**
     * With the engine path, loggedIn is true from the start, so this is true only if a channel was
     * set earlier.
     */
    public boolean isReady() { return loggedIn && channel != null; }
    public String myUid() { return myUid; }

    private ResultCallback<java.lang.Void> silent() {
        return new ResultCallback<java.lang.Void>() {
            @Override public void onSuccess(java.lang.Void v) {}
            @Override public void onFailure(ErrorInfo e) {}
        };
    }

    // ===================== CalbeTro hookup =====================
    private CalbeTroEngine looma;
    private CalbeTroEngine.MessageListener loomaListener;

    /** Ride the meeting channel instead of plain RTM; registers its own message listener on the engine. */
    public void startCalbeTro(CalbeTroEngine engine, Listener listener) {
        // loggedIn is set so send() never queues. Every message takes the engine path while looma
        // is non-null.
        looma = engine; this.listener = listener; loggedIn = true; myUid = "";
        loomaListener = this::deliver;
        engine.addMessageListener(loomaListener);
        // Poll until the engine has joined, then announce readiness.
        announceReadyWhenJoined(engine, 0);
    }

    private void announceReadyWhenJoined(CalbeTroEngine engine, int attempt) {
        // The looma != engine check stops a stale poll after release() or a restart with another
        // engine.
        if (released || looma != engine) return;
        if (engine.isJoined()) { if (listener != null) listener.onChatReady(); return; }
        // 60 attempts at 350ms apart is about 21s of polling.
        if (attempt >= 60) return;                 // ~20s, then give up quietly
        main.postDelayed(() -> announceReadyWhenJoined(engine, attempt + 1), 350);
    }

    private void deliver(String senderId, String message, boolean meeting) {
        if (released || message.isEmpty()) return;
        CalbeTroEngine l = looma; String me = l != null ? l.myIdentity() : myUid;
        // An empty identity turns off the self-filter, so every sender is delivered.
        if (!me.isEmpty() && senderId.equals(me)) return;
        // Parse the JSON body into the model.
        ChatMessage msg; try { msg = gson.fromJson(message, ChatMessage.class); } catch (Exception e) { return; }
        if (msg == null || msg.type == null || !ChatMessage.isWireType(msg.type)) return;
        main.post(() -> {
            if (released || listener == null) return;
            // Messages flagged as meeting traffic go to onPeerChatMessage. All others go to
            // onChatMessage.
            if (meeting) listener.onPeerChatMessage(senderId, msg); else listener.onChatMessage(senderId, msg);
        });
    }
}
