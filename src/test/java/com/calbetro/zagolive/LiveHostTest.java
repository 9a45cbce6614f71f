/*
 * Runs the host side of a video live room against the stub backend. Each test signs in u1001, goes
 * live in live-u1001 through LiveHarness, then taps room controls, with peers joining as other
 * users. It checks both the screen and the backend, reading state under the backend's lock while
 * until() steps the main looper and polls. After each test, closeAll() destroys the opened room
 * screens and makes the peers leave. Tests that change a backend setting put it back in a finally
 * block.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.LiveHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.service.MediaSessionService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.RoomsArea;

/**
 * The host's side of the video live room: jobs 66 (go live), 68 (lock), 69 (end), 81 (audience and
 * counts), 87 (camera, mic, speaker), 88 (beauty), 89 (minimise), 90 (share), 92 (debug), 93 (entry
 * effects), 94 (a second room), 95 (no screenshots). The host is Rafi; viewers are other users.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveHostTest {

    /**
     * The host's room id. goLive waits for identity "1001" in the media channel named "livekit/"
     * plus this id.
     */
    static final String ROOM = "live-u1001";

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @After
    public void close() {
        // Without this step, room screens and peers from one test would still sit in the channel
        // during the next one.
        closeAll();
    }

    private static LiveStreaming live() {
        // Returns only once the host is in the channel and the backend marks the room as live.
        return goLive(signIn("rafi@mail.example", "Rafi Host"), ROOM, "1001");
    }

    private static RoomsArea.Seat hostSeat() {
        // Seat 0 of the backend room is the host's seat.
        return state(st -> st.rooms.rooms.get(ROOM).seats.get(0));
    }

    @Test
    public void goesLiveWithHeartbeatsAndRenewedTokens() {
        // Shortens token lifetime to 35 s so that a renewal falls inside the test's wait. The
        // finally block restores 3600 s so later tests keep long tokens.
        state(st -> st.rooms.tokenTtlSec = 35);
        try {
            LiveStreaming live = live();
            long firstToken = state(st -> st.rooms.rooms.get(ROOM).members.get("u1001").tokenExpiresAt);
            assertEquals("u1001", hostSeat().userId);
            assertTrue(hostSeat().videoOn);
            Intent service;
            // Other services may start first, so started services are drained in order until the
            // media session service turns up.
            do {
                service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!service.getComponent().getClassName().equals(MediaSessionService.class.getName()));
            assertEquals(ROOM, service.getStringExtra("room_id"));
            until(() -> text(live, R.id.hostNameId).equals("Rafi Host"));

            // A viewer comes in; the next heartbeat, 10 s on, counts them.
            new Peer("u1004").join(ROOM);
            advance(10_000);
            // The online count includes the host plus one viewer, giving 2. Total views counts
            // only the viewer, giving 1.
            until(() -> text(live, R.id.onlineCountId).equals("2"));
            assertEquals("1 views", text(live, R.id.totalViewsId));
            // The 35 s token was renewed before it ran out.
            until(() -> state(st -> st.rooms.rooms.get(ROOM).members.get("u1001").tokenExpiresAt) > firstToken);
        } finally {
            state(st -> st.rooms.tokenTtlSec = 3600);
        }
    }

    @Test
    public void locksTheRoomWithItsRoomLockAndUnlocksIt() {
        LiveStreaming live = live();
        live.findViewById(R.id.lockBtnId).performClick();
        // Locking takes effect straight from the button. Unlocking below goes through the confirm
        // dialog first.
        until(() -> state(st -> st.rooms.rooms.get(ROOM).locked));
        until(() -> "Room locked".equals(ShadowToast.getTextOfLatestToast()));
        // call returns error bodies as JSON too, so the locked message can be read from the peer's
        // refused join.
        assertEquals("This room is locked. Enter its password to join.",
                new Peer("u1004").post("rooms/" + ROOM + "/join").get("message").getAsString());

        live.findViewById(R.id.lockBtnId).performClick();
        confirm();
        until(() -> !state(st -> st.rooms.rooms.get(ROOM).locked));
        until(() -> "Room unlocked".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void endsTheLiveFromTheScreenAndFromTheNotification() {
        LiveStreaming live = live();
        Peer mina = new Peer("u1004").join(ROOM);
        live.findViewById(R.id.closeBtnId).performClick();
        confirm();
        until(live::isFinishing);
        assertFalse(state(st -> st.rooms.rooms.get(ROOM).live));
        // heard matches either the message type or its sig, so the ended signal reaching the
        // viewer's chat is enough.
        until(() -> mina.heard(ChatMessage.SIG_ENDED));

        // A second sign-in and go-live in the same room. This time the room ends through the media
        // service's end broadcast. setPackage keeps that broadcast within the app.
        LiveStreaming again = goLive(signIn("rafi@mail.example", "Rafi Host"), ROOM, "1001");
        again.sendBroadcast(new Intent(MediaSessionService.BROADCAST_END_REQUESTED).setPackage(again.getPackageName()));
        until(again::isFinishing);
        assertFalse(state(st -> st.rooms.rooms.get(ROOM).live));
    }

    @Test
    public void countsTheAudienceAndListsIt() {
        LiveStreaming live = live();
        new Peer("u1004").join(ROOM);
        Peer.fresh("Tariq", 0).join(ROOM);
        advance(10_000);
        // The host plus two viewers gives 3 online and 2 views. The viewer strip holds only the 2
        // viewers.
        until(() -> text(live, R.id.onlineCountId).equals("3"));
        assertEquals("2 views", text(live, R.id.totalViewsId));
        RecyclerView strip = live.findViewById(R.id.viewersRVId);
        until(() -> strip.getAdapter().getItemCount() == 2);

        live.findViewById(R.id.onlineCountId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tabViewsId).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.viewsListId);
        // The views tab of the audience sheet is expected to list three entries.
        until(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void cameraMicSpeakerAndSwitch() {
        LiveStreaming live = live();
        live.findViewById(R.id.micBtnId).performClick();
        // Each toggle is checked in the backend's seat state, so the change must have reached the
        // server, not only the screen.
        until(() -> hostSeat().selfMuted);
        live.findViewById(R.id.cameraControlId).performClick();
        until(() -> !hostSeat().videoOn);
        live.findViewById(R.id.speakerBtnId).performClick();
        // Turning the speaker off only dims the button to half alpha; no backend state is checked
        // for it.
        assertEquals(0.5f, live.findViewById(R.id.speakerBtnId).getAlpha(), 0f);
        live.findViewById(R.id.switchCameraId).performClick();
        // Camera off: the host's seat shows their face instead of video.
        until(() -> anyShown(live.findViewById(R.id.liveSeatBoardId), R.id.liveSeatAudioId));
    }

    @Test
    public void beautyCameraTurnsOnAndOff() {
        LiveStreaming live = live();
        // The beauty button shows only after the room is set up, so the test waits for it before
        // tapping.
        until(() -> shown(live.findViewById(R.id.beautyCamId)));
        live.findViewById(R.id.beautyCamId).performClick();
        assertTrue(live.findViewById(R.id.beautyCamId).isSelected());
        live.findViewById(R.id.beautyCamId).performClick();
        assertFalse(live.findViewById(R.id.beautyCamId).isSelected());
    }

    @Test
    public void minimisesToPictureInPicture() {
        LiveStreaming live = live();
        live.findViewById(R.id.minimizeBtnId).performClick();
        assertTrue(live.isInPictureInPictureMode());
        // The system then tells the screen it is small: only the stage stays.
        live.onPictureInPictureModeChanged(true, new Configuration());
        assertFalse(shown(live.findViewById(R.id.topBarId)));
        assertFalse(shown(live.findViewById(R.id.bottomAreaId)));
        // The screen is still in picture-in-picture and the host is still in the channel, so
        // minimising keeps the host on air.
        assertTrue(live.isInPictureInPictureMode() && inChannel(ROOM, "1001"));
    }

    @Test
    public void sharesTheLiveLink() {
        LiveStreaming live = live();
        // The share text uses the host name, so the test waits for the name to load first.
        until(() -> text(live, R.id.hostNameId).equals("Rafi Host"));
        live.findViewById(R.id.shareBtnId).performClick();
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the host name followed by a link that ends with the room id. It is
        // sent as the EXTRA_INTENT of a chooser.
        assertEquals("Rafi Host is live now. Watch: https://share.site.example/?ls=" + ROOM,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void debugOverlayAndFlagReport() {
        // Turns on the debug flag in the backend config. The lambda returns null only because
        // state() expects a value.
        state(st -> {
            st.config.addProperty("debugFlagEnabled", true);
            return null;
        });
        MainActivity main = signIn("rafi@mail.example", "Rafi Host");
        // Fetches the config again and waits until the flag shows in the app, before the room
        // opens.
        AppConfigManager.get(main).refresh(null);
        until(() -> AppConfigManager.get(main).current().debugFlagEnabled);
        LiveStreaming live = goLive(main, ROOM, "1001");
        // A long press on the host name opens the stats overlay; a second of looper time lets it
        // fill.
        live.findViewById(R.id.hostNameId).performLongClick();
        advance(1_000);
        assertFalse(text(live, R.id.statsOverlayId).isEmpty());
        live.findViewById(R.id.debugFlagBtnId).performClick();
        until(() -> state(st -> st.rooms.rooms.get(ROOM).debugFlags.size()) == 1);
        until(() -> "Thanks, the room was flagged".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playsTheEntryEffectOfAJoiner() {
        LiveStreaming live = live();
        Peer mina = new Peer("u1004").join(ROOM);
        // The peer's join session carries the entry effect URL, and the peer sends it in a join
        // chat message.
        assertEquals("/uploads/entries/scooter.png", mina.session.me.entryUrl);
        mina.say(ChatMessage.join("Mina Viewer", null, mina.session.me.entryUrl, mina.session.me.entryType));
        until(() -> shown(live.findViewById(R.id.giftOverlayId)));
    }

    @Test
    public void warnsBeforeOpeningASecondRoom() {
        LiveStreaming live = live();
        until(() -> text(live, R.id.hostNameId).equals("Rafi Host"));
        // Empties the started-intent queue so the assertNull below shows that opening a second
        // room started nothing.
        while (nextStarted() != null) { }
        LiveStreaming.open(live, "live-u1002");
        // The toast names the room already open by its host's name.
        assertEquals("You are already in Rafi Host", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void blocksScreenshots() {
        LiveStreaming live = live();
        // FLAG_SECURE on the window keeps it out of screenshots and screen recordings.
        assertNotEquals(0, live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
