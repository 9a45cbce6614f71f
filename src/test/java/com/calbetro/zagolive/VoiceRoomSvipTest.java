/*
 * Opens room v1001 as a listener, opens the SVIP sheet and taps its exclusive mounts entry. The
 * privilege must show as an SvipPrivilegeFragment inside the room's panel, with the panel visible,
 * and the tap must start no activity.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.view.View;

import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.fragment.SvipPrivilegeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Job 113: a privilege tapped on the SVIP sheet opens over the room, not in another screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomSvipTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void aPrivilegeOpensOverTheRoom() {
        Voice_room_Activity room = open(signIn("mina@mail.example", "Mina Viewer"), "v1001");
        tool(room, "SVIP");
        // Drains the queue of started activities so the final null check only sees starts caused
        // by the tap.
        while (nextStarted() != null) { }
        ShadowDialog.getLatestDialog().findViewById(R.id.exclusiveMountsId).performClick();
        idle();
        assertTrue(room.getSupportFragmentManager().findFragmentById(R.id.voiceRoomPanelContentId)
                instanceof SvipPrivilegeFragment);
        assertEquals(View.VISIBLE, room.findViewById(R.id.voiceRoomPanelId).getVisibility());
        assertNull(nextStarted());
    }
}
