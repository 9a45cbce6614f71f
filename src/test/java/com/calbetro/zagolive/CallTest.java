package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calbetro.zagolive.activity.CallActivity;
import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.IncomingCallActivity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Public_Profile_Activity;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_Activity;
import com.calbetro.zagolive.call.CallFace;
import com.calbetro.zagolive.call.CallLauncher;
import com.calbetro.zagolive.network.PhmMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend;
import stubs.backend.CallsArea;
import stubs.backend.State;

/**
 * Jobs 121-126 (1:1 paid calls), with the app signed in as Rafi (u1001) and Nadia (u1002) played
 * through the backend's calls area, her pushes and a stand-in phone in the media registry.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static Backend backend;
    private static State st;
    private static CallsArea calls;
    private RtcEngine phone;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
        st = backend.state();
        calls = st.calls;
    }

    @After
    public void endCalls() {
        if (phone != null) phone.leaveChannel();
        synchronized (st) {
            calls.calls.values().forEach(c -> c.status = "ENDED");
            calls.outbox.clear();
            st.user("u1001").wallets.put("DIAMOND", 125000L);
        }
        // A call screen still open sees the end at its next ping and closes in this test, not in
        // the next test's set-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle(1_000);
    }

    /** Job 121: the call button rings the peer; she gets the call_incoming push. */
    @Test
    public void placingACallRingsThePeer() {
        CallActivity screen = place();
        CallsArea.CallState c = current();
        assertEquals("RINGING", c.status);
        assertEquals("u1002", c.callee);
        Map<String, String> push = pushes("u1002").get(0);
        assertEquals("call_incoming", push.get("type"));
        assertEquals(st.user("u1001").name, push.get("callerName"));
        waitFor(() -> text(screen, R.id.ringNameId).equals(st.user("u1002").name));
        assertEquals("600 diamonds per minute", text(screen, R.id.ringRateId));
    }

    /** Job 122: too few diamonds for a minute → the top-up prompt → the diamond screen. */
    @Test
    public void aCallThatCantBeAffordedOffersATopUp() {
        setDiamonds(599);
        CallLauncher.start(StoreSteps.signIn("rafi@mail.example"), "u1002");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.insufficientRechargeId).performClick();
        follow(Diamond_Activity.class);
        assertNull(calls.current("u1001"));
    }

    /** Jobs 123 and 124: the call_incoming push rings with the ringtone; accept opens the call. */
    @Test
    public void anIncomingCallIsAccepted() {
        IncomingCallActivity ring = incoming();
        assertEquals(st.user("u1002").name, text(ring, R.id.incomingNameId));
        ring.findViewById(R.id.incomingAcceptId).performClick();
        CallActivity screen = follow(CallActivity.class);
        assertEquals("ACTIVE", current().status);
        assertEquals("call_accepted", pushes("u1002").get(0).get("type"));
        waitFor(() -> screen.findViewById(R.id.callTimerId).getVisibility() == View.VISIBLE);
    }

    /** Job 124: reject ends the call and tells the caller. */
    @Test
    public void anIncomingCallIsRejected() {
        IncomingCallActivity ring = incoming();
        String id = calls.current("u1001").id;
        ring.findViewById(R.id.incomingRejectId).performClick();
        waitFor(ring::isFinishing);
        assertEquals("ENDED", calls.calls.get(id).status);
        assertEquals("call_ended", pushes("u1002").get(0).get("type"));
    }

    /** Job 125: mic, camera, flip, swap and drag the faces, timer, hang up. */
    @Test
    public void inCallControlsWork() {
        CallActivity screen = answered();
        CallFace big = screen.findViewById(R.id.callBigId), small = screen.findViewById(R.id.callSmallId);
        screen.findViewById(R.id.callMicId).performClick();
        assertEquals(View.VISIBLE, small.findViewById(R.id.faceMicId).getVisibility());
        screen.findViewById(R.id.callCameraId).performClick();
        screen.findViewById(R.id.callFlipId).performClick();
        assertEquals(1002, big.uid());
        touch(small, 0, 0);
        assertEquals(1001, big.uid());
        touch(small, 40, 60);
        assertNotEquals(0f, small.getTranslationY() + small.getTranslationX(), 0f);
        // The timer counts real seconds; each look lets its next tick run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return text(screen, R.id.callTimerId).matches("00:0[1-9]");
        });

        String id = current().id;
        screen.findViewById(R.id.callEndId).performClick();
        waitFor(screen::isFinishing);
        assertEquals("ENDED", calls.calls.get(id).status);
        List<Map<String, String>> hers = pushes("u1002");
        assertEquals("call_ended", hers.get(hers.size() - 1).get("type"));
    }

    /** Job 126: minimize goes picture-in-picture, where only the big face shows. */
    @Test
    public void minimizeGoesPictureInPicture() {
        CallActivity screen = answered();
        screen.findViewById(R.id.callMinimizeId).performClick();
        assertTrue(screen.isInPictureInPictureMode());
        screen.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(View.GONE, screen.findViewById(R.id.callControlsId).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.callSmallId).getVisibility());
    }

    /** Hanging up before the start reply still ends the call on the server, so she stops ringing. */
    @Test
    public void hangingUpBeforeTheCallIsPlacedEndsItThere() {
        MainActivity main = StoreSteps.signIn("rafi@mail.example");
        int before = calls.calls.size();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, CallActivity.outgoing(main, "u1002")).create().get();
        screen.findViewById(R.id.callEndId).performClick();
        waitFor(() -> calls.calls.size() > before && current() == null);
    }

    /** The callee hanging up ends the caller's screen through the call_ended push. */
    @Test
    public void theCalleeHangingUpEndsTheCall() {
        CallActivity screen = answered();
        synchronized (st) { calls.hangUp(current().id, "u1002"); }
        deliver("u1001");
        waitFor(screen::isFinishing);
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast());
    }

    /** Each started minute is charged on ping; the ping the payer can't cover ends the call. */
    @Test
    public void pingEndsTheCallWhenFundsRunOut() {
        setDiamonds(1000);
        long nadia = st.user("u1002").wallet("DIAMOND");
        CallActivity screen = answered();
        CallsArea.CallState c = current();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> c.minutesBilled == 1);
        synchronized (st) { c.startedAt -= 60_000; }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(screen::isFinishing);
        assertEquals("ENDED", c.status);
        assertEquals(400, st.user("u1001").wallet("DIAMOND"));
        assertEquals(nadia + 600, st.user("u1002").wallet("DIAMOND"));
    }

    /** Jobs 44 and 63: a profile (showing the rate) and a chat place the call too. */
    @Test
    public void aProfileAndAChatPlaceTheCall() {
        MainActivity main = StoreSteps.signIn("rafi@mail.example");
        Public_Profile_Activity.open(main, "u1002");
        Public_Profile_Activity profile = follow(Public_Profile_Activity.class);
        waitFor(() -> profile.findViewById(R.id.videoCallRateBoxId).getVisibility() == View.VISIBLE);
        assertTrue(text(profile, R.id.videoCallRateId).contains("600"));
        profile.findViewById(R.id.videoCallId).performClick();
        ringsAtTheRate(follow(CallActivity.class));
        endCalls();

        Chat_Activity.open(main, "u1002", "Nadia Agency", null);
        follow(Chat_Activity.class).findViewById(R.id.personalVideoCallId).performClick();
        ringsAtTheRate(follow(CallActivity.class));
    }

    /** The call is placed and the screen has its answer (so none comes after the test). */
    private static void ringsAtTheRate(CallActivity screen) {
        waitFor(() -> calls.current("u1001") != null && text(screen, R.id.ringRateId).equals("600 diamonds per minute"));
    }

    // ------------------------------------------------------------------

    private CallActivity place() {
        CallLauncher.start(StoreSteps.signIn("rafi@mail.example"), "u1002");
        CallActivity screen = follow(CallActivity.class);
        waitFor(() -> calls.current("u1001") != null);
        return screen;
    }

    /** Rafi calls; Nadia accepts, and her phone joins the call's channel. */
    private CallActivity answered() {
        CallActivity screen = place();
        synchronized (st) { calls.accept(current().id, "u1002"); }
        RtcEngineConfig cfg = new RtcEngineConfig();
        cfg.mEventHandler = new IRtcEngineEventHandler() {};
        phone = RtcEngine.create(cfg);
        ChannelMediaOptions o = new ChannelMediaOptions();
        o.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        phone.joinChannel("tok", current().id, 1002, o);
        deliver("u1001");
        waitFor(() -> screen.findViewById(R.id.callTimerId).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Nadia calls Rafi; the push service delivers her call to this device. */
    private IncomingCallActivity incoming() {
        StoreSteps.signIn("rafi@mail.example");
        synchronized (st) { calls.ring("u1002", "u1001"); }
        deliver("u1001");
        return follow(IncomingCallActivity.class);
    }

    /** Plays the push service: hands the user's waiting pushes to the app's messaging service. */
    private static void deliver(String userId) {
        PhmMessagingService service = Robolectric.buildService(PhmMessagingService.class).create().get();
        for (Map<String, String> data : pushes(userId)) service.onMessageReceived(new RemoteMessage(data, null, null));
    }

    private static List<Map<String, String>> pushes(String userId) {
        synchronized (st) { return calls.takePushes(userId); }
    }

    private static CallsArea.CallState current() {
        synchronized (st) { return calls.current("u1001"); }
    }

    private static void setDiamonds(long n) {
        synchronized (st) { st.user("u1001").wallets.put("DIAMOND", n); }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap (no move) or a drag by dx, dy on the view. */
    private static void touch(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        if (dx != 0 || dy != 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, dx, dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, dx, dy, 0));
    }
}
