/*
 * Robolectric tests of the voice room's tools sheet. One signs in, opens room v1001, waits for the
 * user's name on seat 0, opens the tools dialog and checks that every expected tile shows, then
 * taps Games and reads its toast. The other writes a purchase of item 9 for user u1003 straight
 * into the backend state. It then opens that user's Themes tool and taps the row's use button
 * twice, checking the toast and the purchase's equipped flag after each tap.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.StoreState;

/**
 * Jobs 107 (the room's tools grid; the host gets the management tools), 111 (an owned theme put in
 * use and taken off) and 120 (games: not there yet).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomToolsTest {

    /**
     * Kept so a test can change the backend's state directly instead of going through the app.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostSeesEveryTool() {
        Voice_room_Activity room = open(HomeFeedTest.signIn("rafi@mail.example", "Rafi Host"), "v1001");
        // until advances the main looper in 100 ms steps, for at most 15 seconds, until seat 0's
        // label is this user's name.
        until(() -> seat(room, 0).equals("Rafi Host"));
        room.findViewById(R.id.toolsBtnId).performClick();
        View grid = ShadowDialog.getLatestDialog().findViewById(R.id.basicToolsRecycler);
        // The tools grid fills in after the dialog opens. Waiting for the last tile in the list
        // comes before any tile is checked.
        until(() -> find(grid, "Games") != null);
        for (String tool : new String[] {"Seats", "Mic seats", "Announcement", "Tag", "Admins", "Lock room",
                "Themes", "Team PK", "Music", "Chat bubbles", "Store", "SVIP", "Share", "Games"}) {
            // The tool name is the failure message, so a failing run names the missing tile.
            assertNotNull(tool, find(grid, tool));
        }
        tap("Games");
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnedThemeIsPutInUseAndTakenOff() {
        StoreState.Owned sky;
        // Backend.serve answers requests on its own threads while holding this same lock, so
        // taking it keeps this write from running during one of the app's calls.
        synchronized (backend.state()) { // Karim has bought the Night Sky theme
            sky = backend.state().store.buy(backend.state().user("u1003"), 9, null);
        }
        Voice_room_Activity room = open(HomeFeedTest.signIn("karim@mail.example", "Karim Seller"), "r-3");
        tool(room, "Themes");
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.myThemesListId);
        // The purchase above is this user's only theme here, so its row is the list's only child.
        until(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btnUseId).performClick();
        until(() -> "Now in use".equals(ShadowToast.getTextOfLatestToast()));
        // This reads the backend's own record of the purchase, not the app's view of it.
        assertTrue(sky.equipped);
        // Tapping the same button again before it shows Remove would not test taking the theme
        // off.
        until(() -> find(list, "Remove") != null);
        list.getChildAt(0).findViewById(R.id.btnUseId).performClick();
        until(() -> "Stopped using".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sky.equipped);
    }
}
