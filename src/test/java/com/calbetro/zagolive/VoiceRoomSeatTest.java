/*
 * A listener in room v1001 takes seat 2, toggles the mic twice and leaves the seat, while the host
 * is a peer whose events log each change. Then the host's invitation is placed in the backend and
 * signalled. Accepting it seats the listener on seat 1, the first free one, and clears the room's
 * requests.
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

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/**
 * Job 99: a listener takes a free mic seat, mutes and unmutes, leaves it; then takes one the host
 * invites them to. The host's phone hears each change.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomSeatTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void aListenerTakesMutesAndLeavesASeat() {
        VoicePeer rafi = VoicePeer.enter(backend, "v1001", "u1001");
        Voice_room_Activity room = open(signIn("mina@mail.example", "Mina Viewer"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");

        tapSeat(room, 2);
        until(() -> seat(room, 2).equals("Mina Viewer"));
        assertEquals("u1004", r.seats.get(2).user);
        // Being on a seat makes the peer see user 1004 join and log audio state 2 for it.
        until(() -> rafi.events.contains("userJoined 1004") && rafi.events.contains("audio 1004 2"));

        room.findViewById(R.id.micToggleId).performClick();
        until(() -> r.seats.get(2).selfMuted && rafi.events.contains("audio 1004 0"));
        room.findViewById(R.id.micToggleId).performClick();
        // Comparing lastIndexOf with indexOf checks that a fresh state-2 event came after the
        // mute, not just the one from taking the seat.
        until(() -> !r.seats.get(2).selfMuted && rafi.events.lastIndexOf("audio 1004 2") > rafi.events.indexOf("audio 1004 0"));

        tapSeat(room, 2);
        tap("Leave seat");
        until(() -> seat(room, 2).equals("3") && rafi.events.contains("userLeft 1004"));
        assertNull(r.seats.get(2).user);

        // The host invites: the invitation asks, and accepting takes the first free seat.
        chatReady(room);
        synchronized (backend.state()) {
            backend.state().voice.invite(r, "u1001", "u1004");
        }
        rafi.say(ChatMessage.signal(ChatMessage.SIG_INVITE, "u1004"));
        tapWhenShown("Accept");
        // Seat 0 holds the host, so seat 1 is the first free one once seat 2 was left.
        until(() -> seat(room, 1).equals("Mina Viewer"));
        assertEquals("u1004", r.seats.get(1).user);
        assertTrue(r.requests.isEmpty());
    }
}
