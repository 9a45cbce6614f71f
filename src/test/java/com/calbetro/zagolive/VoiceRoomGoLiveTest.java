/*
 * Drives a host from the main screen through Go Live's audio option into room v1001, with a
 * listener peer already there to observe. It checks that the host lands on seat 0 and is heard by
 * the peer. It checks that Share starts a chooser whose wrapped intent carries the room link. It
 * also checks that exiting through the Leave confirmation finishes the activity, tells the peer
 * and frees seat 0 on the backend.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.calbetro.zagolive.activity.Go_Live_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Jobs 96 (Go Live takes the host to their room), 119 (share its link), 117 (leave after a confirm). */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomGoLiveTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void goLiveTakesTheHostToTheirRoomAndLeavingAsksFirst() {
        MainActivity main = signIn("rafi@mail.example", "Rafi Host");
        VoicePeer mina = VoicePeer.enter(backend, "v1001", "u1004");
        Go_Live_Activity go = (Go_Live_Activity) start(new Intent(main, Go_Live_Activity.class));
        go.findViewById(R.id.audioLiveId).performClick();
        go.findViewById(R.id.GoLiveId).performClick();
        Voice_room_Activity room = entered();
        // The host sits on the first seat and is heard.
        until(() -> seat(room, 0).equals("Rafi Host") && mina.events.contains("userJoined 1001"));

        // Job 119: the room's link, to share.
        tool(room, "Share");
        Intent chooser = nextStarted();
        // The share sheet is a chooser, so the text sits on the intent it wraps under
        // EXTRA_INTENT, not on the chooser itself.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // endsWith lets the shared text carry words before the link, and the message argument
        // prints the whole text on failure.
        assertTrue(shared, shared.endsWith("https://share.site.example/?vr=v1001"));

        // Job 117: leaving asks first.
        room.findViewById(R.id.exitBtnId).performClick();
        tap("Leave");
        // isFinishing is checked right after the confirm, while the peer and backend updates are
        // waited for below.
        assertTrue(room.isFinishing());
        until(() -> mina.events.contains("userLeft 1001"));
        until(() -> !room(backend, "v1001").online.contains("u1001"));
        assertNull(room(backend, "v1001").seats.get(0).user);
        mina.leave();
    }
}
