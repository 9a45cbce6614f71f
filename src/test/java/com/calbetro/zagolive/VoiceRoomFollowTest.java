/*
 * u1004 opens v1001, where the follow button starts as "Follow". Each tap toggles the label, and
 * the test waits for the change. The backend's follower set is checked right after each label
 * change. That means the backend must already hold the new state by the time the label flips.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** Job 112: a listener follows the room, then unfollows it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomFollowTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void aListenerFollowsAndUnfollows() {
        Voice_room_Activity room = open(signIn("mina@mail.example", "Mina Viewer"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");
        assertEquals("Follow", text(room, R.id.followRoomBtnId));
        room.findViewById(R.id.followRoomBtnId).performClick();
        until(() -> text(room, R.id.followRoomBtnId).equals("Following"));
        // Asserted without waiting, so the backend must be updated by the time the label reads
        // "Following".
        assertTrue(r.followers.contains("u1004"));
        room.findViewById(R.id.followRoomBtnId).performClick();
        until(() -> text(room, R.id.followRoomBtnId).equals("Follow"));
        // Unfollowing removes u1004 from the set again, so the same user can toggle back and
        // forth.
        assertFalse(r.followers.contains("u1004"));
    }
}
