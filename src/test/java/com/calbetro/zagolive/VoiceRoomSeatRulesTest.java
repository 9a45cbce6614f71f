/*
 * Sets up room v1001 with the host peer present and seat 3 locked in the backend, then opens it as
 * a listener. Tapping the locked seat gives a toast and leaves the seat empty, and taking seat 1
 * then works. The host's mute is then set in the backend and signalled to the room. After that,
 * the listener's mic toggle raises a toast, leaves selfMuted false and adds no new audio event.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.room.ChatMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** The seat rules: a locked seat can't be taken, and a seat the host muted stays muted whatever its user taps. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomSeatRulesTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void lockedSeatsAndHostMutesHold() {
        VoiceArea.Room r = room(backend, "v1001");
        VoicePeer rafi = VoicePeer.enter(backend, "v1001", "u1001");
        synchronized (backend.state()) {
            backend.state().voice.lock(r, "u1001", 3, true);
        }
        Voice_room_Activity room = open(signIn("mina@mail.example", "Mina Viewer"), "v1001");
        until(() -> seat(room, 3).equals("Locked"));
        tapSeat(room, 3);
        assertEquals("This seat is locked", ShadowToast.getTextOfLatestToast());
        assertNull(r.seats.get(3).user);

        tapSeat(room, 1);
        // The peer logs "audio 1004 2" once the listener is on a seat, and after the mute it logs
        // "audio 1004 0".
        until(() -> seat(room, 1).equals("Mina Viewer") && rafi.events.contains("audio 1004 2"));
        chatReady(room);
        synchronized (backend.state()) {
            backend.state().voice.mute(r, "u1001", 1, true);
        }
        rafi.say(ChatMessage.signal(ChatMessage.SIG_SEATS, null));
        until(() -> rafi.events.contains("audio 1004 0"));
        room.findViewById(R.id.micToggleId).performClick();
        until(() -> "The host muted your seat".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(r.seats.get(1).selfMuted);
        // The last event is still the muted state, so the toggle sent nothing after it.
        assertEquals("audio 1004 0", rafi.events.get(rafi.events.size() - 1));
    }
}
