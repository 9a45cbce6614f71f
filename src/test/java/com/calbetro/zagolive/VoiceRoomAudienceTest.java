/*
 * Two peers enter v1001 on the backend before u1002 opens it, so the online count should reach 3.
 * Tapping the count opens the audience panel, which must show all three display names once their
 * details are loaded. The activity's audience id list must hold three ids.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.view.View;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Job 103: the room's audience, each member's name loaded from their details. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomAudienceTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theAudienceListsEveryoneInTheRoom() {
        VoicePeer.enter(backend, "v1001", "u1001");
        VoicePeer.enter(backend, "v1001", "u1004");
        Voice_room_Activity room = open(signIn("nadia@mail.example", "Nadia Agency"), "v1001");
        // Worked: 2 peers plus the signed-in user = 3.
        until(() -> text(room, R.id.onlineCountId).equals("3"));
        room.findViewById(R.id.onlineCountId).performClick();
        View panel = room.findViewById(R.id.voiceRoomPanelContentId);
        until(() -> find(panel, "Rafi Host") != null && find(panel, "Mina Viewer") != null
                && find(panel, "Nadia Agency") != null);
        // The panel's names and the activity's id list must agree: three entries each.
        assertEquals(3, room.getAudienceIdList().size());
    }
}
