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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** Jobs 107 (the room's tools grid; the host gets the management tools) and 120 (games: not there yet). */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomToolsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostSeesEveryTool() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        until(() -> seat(room, 0).equals("Rafi Host"));
        room.findViewById(R.id.toolsBtnId).performClick();
        View grid = ShadowDialog.getLatestDialog().findViewById(R.id.basicToolsRecycler);
        until(() -> find(grid, "Games") != null);
        for (String tool : new String[] {"Seats", "Mic seats", "Announcement", "Tag", "Admins", "Lock room",
                "Themes", "Team PK", "Music", "Chat bubbles", "Store", "SVIP", "Share", "Games"}) {
            assertNotNull(tool, find(grid, tool));
        }
        tap("Games");
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }
}
