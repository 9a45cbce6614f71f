/*
 * Exercises the media and messaging layer directly, with no room screen. It covers VoiceMedia
 * choosing a driver per provider, CalbeTroEngine joins, reconnects, token renewal, stage bitrate
 * and role switching, RoomChat over both the Agora RTM client and the CalbeTro media channel,
 * AppEngine's codec choice, and DiagScrubber. Peers are in-process clients that meet through the
 * Channels registry. Time moves only when the test idles the main looper through until and
 * advance, so every timeout and expiry counts looper time. Events turns each listener callback
 * into a string such as "joined 101" for has and count to check.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.backend;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.calbetro.rtc.AppAudioOptions;
import com.calbetro.rtc.AppAudioScenario;
import com.calbetro.rtc.AppEngine;
import com.calbetro.rtc.AppEngineOptions;
import com.calbetro.rtc.AppVideoCodec;
import com.calbetro.rtc.AppVideoConfig;
import com.calbetro.rtc.DiagScrubber;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.AgoraRtmManager;
import com.calbetro.zagolive.room.CalbeTroEngine;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.RoomChat;
import com.calbetro.zagolive.room.RoomEngine;
import com.calbetro.zagolive.room.VoiceMedia;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;
import io.livekit.android.room.Room;
import io.livekit.android.room.track.LocalVideoTrack;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.sdk.Channels;

/** The media and messaging layer under the live room, the voice room and calls (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class RtcLayerTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void usersSeeEachOtherOnTheCalbeTroProvider() {
        // Two users on the CALBETRO provider, each with its own VoiceMedia.
        VoiceMedia a = VoiceMedia.create(app(), "CALBETRO"), b = VoiceMedia.create(app(), "CALBETRO");
        assertTrue(a.driver() instanceof CalbeTroEngine);
        Events ea = new Events(), eb = new Events();
        a.setListener(ea);
        b.setListener(eb);
        // Both join party-1 through the same server URL, each with a token for its own uid.
        a.joinChannel("app", token("101", "party-1", 3600), "party-1", 101, "ws://localhost:7880", 1);
        b.joinChannel("app", token("102", "party-1", 3600), "party-1", 102, "ws://localhost:7880", 2);
        // Each side must see its own join and the other user's join.
        until(() -> ea.has("joined 101") && eb.has("joined 102") && ea.has("userJoined 102") && eb.has("userJoined 101"));
        assertTrue(a.isInChannel(102) && b.isInChannel(101));

        // The remaining user sees the departure as userLeft, and isInChannel follows it.
        b.leaveChannel();
        until(() -> ea.has("userLeft 102"));
        assertFalse(a.isInChannel(102));
        a.leaveChannel();
    }

    @Test
    public void usersSeeEachOtherOnTheAgoraProvider() {
        // The AGORA provider gets RoomEngine as its driver instead.
        VoiceMedia a = VoiceMedia.create(app(), "AGORA");
        assertTrue(a.driver() instanceof RoomEngine);
        Events ea = new Events();
        a.setListener(ea);
        a.joinChannel("app", "tok-a", "party-2", 201, null, 1, true);
        // The other user's phone: its own engine in the same channel.
        List<String> eb = new ArrayList<>();
        RtcEngineConfig cfg = new RtcEngineConfig();
        cfg.mEventHandler = new IRtcEngineEventHandler() {
            @Override public void onUserJoined(int uid, int elapsed) { eb.add("userJoined " + uid); }
            @Override public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
                eb.add("audio " + uid + " " + state);
            }
        };
        // A raw RtcEngine joined as broadcaster in the same channel; joinChannel returns 0 on
        // success.
        RtcEngine phoneB = RtcEngine.create(cfg);
        phoneB.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        ChannelMediaOptions o = new ChannelMediaOptions();
        o.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        assertEquals(0, phoneB.joinChannel("tok-b", "party-2", 202, o));
        until(() -> ea.has("joined 201") && ea.has("userJoined 202"));
        // The second phone sees 201 join and an audio state change for it; the state numbers are
        // the SDK's own.
        assertTrue(eb.contains("userJoined 201") && eb.contains("audio 201 2"));

        // A self-mute stops what the other phone hears; leaving is seen too.
        a.muteLocalAudioStream(true);
        // Checked without waiting, so the mute reaches the other engine's handler within the call.
        assertTrue(eb.contains("audio 201 0"));
        phoneB.leaveChannel();
        until(() -> ea.has("userLeft 202"));
        a.leaveChannel();
    }

    @Test
    public void roomChatReachesTheOtherUser() {
        // Agora RTM: this user's RoomChat and another phone's client in one channel.
        Events ea = new Events();
        RoomChat chat = new RoomChat(app());
        RoomModels.RtmInfo rtm = new RoomModels.RtmInfo();
        rtm.uid = "301";
        rtm.channelName = "live-3";
        rtm.token = "rtm-a";
        // Joins live-3 as uid 301; chatReady arrives once the RoomChat client can be used.
        chat.start("app", rtm, ea);
        until(() -> ea.has("chatReady"));
        RtmClient phoneB = RtmClient.create(new RtmConfig.Builder("app", "302").build());
        List<String> heardByB = new ArrayList<>();
        phoneB.addEventListener(new RtmEventListener() {
            @Override public void onMessageEvent(MessageEvent e) { heardByB.add(e.getPublisherId() + ": " + e.getMessage().getData()); }
        });
        // The done() callbacks fail the test on any RTM error.
        phoneB.login("rtm-b", done());
        phoneB.subscribe("live-3", new SubscribeOptions(), done());
        chat.send(ChatMessage.text("hi from 301", me("301")), null);
        // Read right after send without waiting; contains is used rather than equals because the
        // chat sends an encoded message, not the bare text.
        assertTrue(heardByB.get(0).startsWith("301: ") && heardByB.get(0).contains("hi from 301"));
        // Raw JSON with type TEXT and the text in m, which RoomChat decodes into onChatMessage
        // with the publisher's uid.
        phoneB.publish("live-3", "{\"type\":\"TEXT\",\"m\":\"hi from 302\"}", new PublishOptions(), done());
        until(() -> ea.has("chat 302 hi from 302"));
        // The signalling manager shares the logged-in client: it renews the token, then sends to a user.
        AgoraRtmManager signals = AgoraRtmManager.getInstance(app());
        signals.init("app", "301");
        signals.login("rtm-a2", "301", done());
        // isLogin must already hold when login returns.
        assertTrue(signals.isLogin());
        signals.sendPeerMessage("302", "ping", done());
        // A peer message arrives as its bare text, unlike room chat messages.
        assertEquals("301: ping", heardByB.get(heardByB.size() - 1));
        chat.release();

        // CalbeTro: the chat rides the media channel of each user's engine.
        CalbeTroEngine a = new CalbeTroEngine(app()), b = new CalbeTroEngine(app());
        a.join(info("401", "live-4"), false);
        b.join(info("402", "live-4"), false);
        Events ca = new Events(), cb = new Events();
        RoomChat chatA = new RoomChat(app()), chatB = new RoomChat(app());
        chatA.startCalbeTro(a, ca);
        chatB.startCalbeTro(b, cb);
        // Each RoomChat reports ready once it is attached to its engine's channel.
        until(() -> ca.has("chatReady") && cb.has("chatReady"));
        chatA.send(ChatMessage.text("hello 402", me("401")), null);
        until(() -> cb.has("chat 401 hello 402"));
        // The sender does not get its own message back as a chat event.
        assertFalse(ca.has("chat 401 hello 402"));
        a.leave();
        b.leave();
    }

    @Test
    public void anExpiringTokenIsRenewed() {
        CalbeTroEngine a = new CalbeTroEngine(app());
        Events ea = new Events();
        // Each warning renews with a 62 s token, so the watch restarts from the renewal.
        ea.onTokenExpiring = () -> a.renewToken(token("501", "live-5", 62));
        a.setListener(ea);
        // Expiry warnings come 30 s ahead, so this one is due in one to two seconds (the expiry is
        // in whole seconds), after the join is done.
        a.join(info("501", "live-5", 32), false);
        until(() -> ea.has("joined 501"));
        // A 32 s validity minus the 30 s lead puts the first warning 1 to 2 s after the join, and
        // 2 s covers it.
        advance(2_000);
        assertEquals(1, ea.count("tokenExpiring"));
        // The renewed token is watched in turn: its warning is due about 32 s after renewal.
        advance(20_000);
        // Twenty seconds later, about 20 to 22 s after renewal, the new warning due at about 32 s
        // has not fired yet.
        assertEquals(1, ea.count("tokenExpiring"));
        advance(15_000);
        // Fifteen more seconds, about 35 to 37 s after renewal, passes that point.
        assertEquals(2, ea.count("tokenExpiring"));
        a.leave();
    }

    @Test
    public void aDroppedLinkReconnectsOrIsLost() {
        CalbeTroEngine a = new CalbeTroEngine(app()), b = new CalbeTroEngine(app());
        Events ea = new Events(), eb = new Events();
        a.setListener(ea);
        b.setListener(eb);
        a.join(info("601", "live-6"), false);
        b.join(info("602", "live-6"), false);
        until(() -> ea.has("userJoined 602") && eb.has("userJoined 601"));

        // Drops 601 from the livekit channel with true; the test then expects reconnecting and
        // reconnected, with 602 still present.
        Channels.drop("livekit/live-6", "601", true);
        until(() -> ea.has("reconnecting") && ea.has("reconnected"));
        assertTrue(a.isJoined() && a.hasRemoteUser(602));

        // With false the link is lost: 601 gets connectionLost, and both sides see the other
        // leave.
        Channels.drop("livekit/live-6", "601", false);
        until(() -> ea.has("connectionLost") && ea.has("userLeft 602") && eb.has("userLeft 601"));
        assertFalse(a.isJoined());
        a.leave();
        b.leave();
    }

    @Test
    public void theCodecFollowsTheHardwareEncoder() {
        // Only the requested codec differs between the three engines.
        AppEngine auto = engine(AppVideoCodec.AUTO), h264 = engine(AppVideoCodec.H264), h265 = engine(AppVideoCodec.H265);
        // No H.264 hardware encoder: everything publishes VP8.
        assertEquals("vp8", auto.getPublishedCodec());
        // The codec is worked out on each call, so engines built before a codec list change follow
        // the new list.
        assertEquals("vp8", h264.getPublishedCodec());

        useEncoders(avcEncoder("c2.exynos.h264.encoder"));
        // A codec-2 H.264 encoder is not used unless the codec-2 gate is on.
        assertEquals("vp8", auto.getPublishedCodec());

        useEncoders(avcEncoder("c2.exynos.h264.encoder"), avcEncoder("OMX.qcom.video.encoder.avc"));
        // Adding a hardware AVC encoder whose name is not codec-2 lets AUTO and H264 publish h264.
        assertEquals("h264", auto.getPublishedCodec());
        assertEquals("h264", h264.getPublishedCodec());
        // H.265 is not offered on Android; it takes what AUTO takes.
        assertEquals("h264", h265.getPublishedCodec());
        auto.destroy();
        h264.destroy();
        h265.destroy();
    }

    @Test
    public void diagnosticsDropTheWholeBearerCredential() {
        // A bearer value inside a longer line: the scrubber must remove all of it and keep the
        // text that follows.
        String line = DiagScrubber.INSTANCE.scrub("upload failed: Authorization: Bearer a1b2c3d4e5f6 status=401");
        assertFalse(line, line.contains("a1b2c3d4e5f6"));
        assertTrue(line, line.endsWith("status=401"));
    }

    @Test
    public void aFullerStageLowersTheLiveBitrate() {
        CalbeTroEngine host = new CalbeTroEngine(app());
        Events e = new Events();
        host.setListener(e);
        // Joined with true as the host; the sender exists only once video is published, so the
        // wait also needs a non-null bitrate.
        host.join(info("701", "live-7"), true);
        until(() -> e.has("joined 701") && sentBitrate("live-7") != null);
        // Solo without a hardware VP8 encoder: 540p at 1.4 Mbps.
        assertEquals(1_400_000, (int) sentBitrate("live-7"));

        // Three on stage: the live encoder drops to 350 kbps, the size stays pinned.
        host.setStageCrowd(3);
        until(() -> sentBitrate("live-7") == 350_000);
        host.setStageCrowd(1);
        // Going back to one on stage restores the solo rate.
        until(() -> sentBitrate("live-7") == 1_400_000);
        host.leave();
    }

    @Test
    public void leavingTheStageTurnsTheMicOff() {
        CalbeTroEngine a = new CalbeTroEngine(app());
        Events ea = new Events();
        a.setListener(ea);
        a.join(info("801", "live-8"), false);
        until(() -> ea.has("joined 801") && micOn("live-8"));
        // The server has already made 801 audience, so only the mic and camera are re-synced.
        RoomModels.AgoraInfo audience = info("801", "live-8");
        audience.role = "audience";
        audience.roleApplied = true;
        a.switchRole(audience);
        // The wait ends once no member of live-8 has a microphone on.
        until(() -> !micOn("live-8"));
        a.leave();
    }

    // ---- helpers

    /** Whether anyone in the room has the microphone on. */
    private static boolean micOn(String room) {
        // Any member counts, so in a one-user room this reports that user's microphone; members
        // are LiveKit Room objects.
        return Channels.members("livekit/" + room).stream()
                .anyMatch(m -> ((Room) m).getLocalParticipant().isMicrophoneEnabled());
    }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    /** A LiveKit-style join token: a JWT whose claims the stand-in server reads. */
    private static String token(String identity, String room, long validSeconds) {
        // exp is in whole seconds: with validSeconds 3600 it lies an hour after the current
        // second, so real validity can be up to a second shorter.
        long exp = System.currentTimeMillis() / 1000 + validSeconds;
        String claims = "{\"sub\":\"" + identity + "\",\"exp\":" + exp + ",\"video\":{\"room\":\"" + room
                + "\",\"roomJoin\":true,\"canPublish\":true}}";
        // URL-safe Base64 without padding, as JWT segments use; the third segment is the fixed
        // text "sig", not computed from the first two.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    private static RoomModels.AgoraInfo info(String uid, String room) { return info(uid, room, 3600); }

    private static RoomModels.AgoraInfo info(String uid, String room, long validSeconds) {
        RoomModels.AgoraInfo i = new RoomModels.AgoraInfo();
        i.appId = "app";
        // uid must be numeric or parseInt throws; the same string is the token's identity.
        i.uid = Integer.parseInt(uid);
        i.identity = uid;
        i.channelName = room;
        i.token = token(uid, room, validSeconds);
        i.wsUrl = "ws://localhost:7880";
        // Every engine built here starts on the CALBETRO provider as a publisher; tests change the
        // role afterwards where needed.
        i.provider = "CALBETRO";
        i.role = "publisher";
        return i;
    }

    private static RoomModels.RoomOwner me(String id) {
        RoomModels.RoomOwner me = new RoomModels.RoomOwner();
        me.id = id;
        // Sender details attached to chat messages.
        me.name = "User " + id;
        return me;
    }

    private static AppEngine engine(AppVideoCodec codec) {
        // Only the codec argument varies; the other options are the same for all three engines.
        return AppEngine.create(app(), "app", null, new AppEngineOptions(AppAudioScenario.CALL,
                new AppVideoConfig(0, 30, 0, null, codec), false, new AppAudioOptions(), null, true, false));
    }

    /** The device's codec list from now on. */
    private static void useEncoders(MediaCodecInfo... encoders) {
        // reset drops earlier codecs, so each call replaces the whole list.
        ShadowMediaCodecList.reset();
        for (MediaCodecInfo e : encoders) ShadowMediaCodecList.addCodec(e);
    }

    private static MediaCodecInfo avcEncoder(String name) {
        // A hardware AVC encoder at 1280x720; only its name differs between the two encoders the
        // codec test adds.
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build();
    }

    /** The bitrate cap of the camera track the room publishes, as its sender holds it. */
    private static Integer sentBitrate(String room) {
        for (Channels.Member m : Channels.members("livekit/" + room)) {
            for (kotlin.Pair<?, ?> p : ((Room) m).getLocalParticipant().getVideoTrackPublications()) {
                // Only tracks with a sender have been published; the first such track's first
                // encoding gives the cap.
                LocalVideoTrack t = (LocalVideoTrack) p.getSecond();
                if (t.getSender() != null) return t.getSender().getParameters().encodings.get(0).maxBitrateBps;
            }
        }
        // null until some member publishes video, which the bitrate test waits past.
        return null;
    }

    private static <T> ResultCallback<T> done() {
        return new ResultCallback<T>() {
            @Override public void onSuccess(T v) {}
            // Throwing here fails the test on any RTM failure; success values are ignored.
            @Override public void onFailure(ErrorInfo e) { throw new AssertionError(e.toString()); }
        };
    }

    /** Runs the main looper, its clock moving on, until the condition holds (30 s of looper time). */
    private static void until(BooleanSupplier condition) {
        // Up to 300 steps of 100 ms; the condition is checked before each step, so it can return
        // at once.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) advance(100);
        // Checked again after the loop, so a timeout fails with a message.
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What a room screen hears from the media layer and the chat. */
    private static final class Events implements RoomEngine.Listener, RoomChat.Listener {
        /**
         * Callbacks in arrival order, as strings.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Hook run after each tokenExpiring record; it does nothing unless a test sets it.
         */
        Runnable onTokenExpiring = () -> {};

        boolean has(String e) { return seen.contains(e); }

        /**
         * Number of times exactly e was recorded, used for the expiry warnings.
         */
        long count(String e) { return seen.stream().filter(e::equals).count(); }

        @Override public void onJoined(int selfUid) { seen.add("joined " + selfUid); }
        @Override public void onUserJoined(int uid) { seen.add("userJoined " + uid); }
        @Override public void onUserLeft(int uid) { seen.add("userLeft " + uid); }
        @Override public void onRemoteVideoReady(int uid) { seen.add("videoReady " + uid); }
        /**
         * Speaking updates are not recorded.
         */
        @Override public void onSpeaking(Set<Integer> uids) {}
        @Override public void onTokenExpiring() { seen.add("tokenExpiring"); onTokenExpiring.run(); }
        @Override public void onConnectionLost() { seen.add("connectionLost"); }
        @Override public void onConnectionRestored() { seen.add("connectionRestored"); }
        @Override public void onReconnecting() { seen.add("reconnecting"); }
        @Override public void onReconnected() { seen.add("reconnected"); }
        @Override public void onError(String message) { seen.add("error " + message); }
        @Override public void onChatMessage(String senderUid, ChatMessage msg) { seen.add("chat " + senderUid + " " + msg.m); }
        @Override public void onChatReady() { seen.add("chatReady"); }
    }
}
