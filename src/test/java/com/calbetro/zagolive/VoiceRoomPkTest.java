/*
 * Has the host of room v1001 start and end a team PK from the Team PK tool while a listener peer
 * listens. Starting sets a nonzero end time on the backend, and the peer hears it. Ending with no
 * gifts reports a 0 : 0 draw as a toast and to the peer, and resets the end time to 0.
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
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** Job 116: the host starts a team PK and ends it with its result, told to the room. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomPkTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostRunsATeamPk() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");
        VoicePeer mina = VoicePeer.enter(backend, "v1001", "u1004");
        chatReady(room);
        tool(room, "Team PK");
        tap("Start PK");
        until(() -> r.pkEndsAt > 0 && mina.heard("Team PK started"));
        tool(room, "Team PK");
        tap("End PK");
        // No gifts were sent, so both teams hold 0.
        until(() -> "Draw 0 : 0".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, r.pkEndsAt);
        until(() -> mina.heard("Draw 0 : 0"));
    }
}
