/*
 * Walks the host through locking room v1001 while they own no room lock yet. The first Lock room
 * tap opens the store sheet under the tag "store" with a toast, and its lock tab offers Room Lock
 * at 300. Buying it records the lock for u1001 and takes 300 diamonds. The second tap then asks
 * for a password, and confirming it locks the room with that password on the backend.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** Jobs 110 (lock the room with a bought room lock) and 114 (the in-room store sheet, where the lock is bought). */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomLockTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostBuysALockThenLocksTheRoom() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");
        until(() -> seat(room, 0).equals("Rafi Host"));

        // No lock yet: the store opens on it.
        tool(room, "Lock room");
        // The store is a DialogFragment found by its tag, so the test waits for it before reading
        // the toast or its view.
        until(() -> room.getSupportFragmentManager().findFragmentByTag("store") != null);
        assertEquals("Buy a room lock first", ShadowToast.getTextOfLatestToast());
        DialogFragment store = (DialogFragment) room.getSupportFragmentManager().findFragmentByTag("store");
        View sheet = store.requireView();
        sheet.findViewById(R.id.roomLockTab).performClick();
        until(() -> find(sheet, "Room Lock") != null && find(sheet, "300") != null);
        sheet.findViewById(R.id.btnBuyRoomLockId).performClick();
        until(() -> "Purchase successful! You can now lock your room.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.state().voice.roomLocks.containsKey("u1001"));
        // The host starts this test at 125000 diamonds, so one lock at 300 leaves 124700.
        assertEquals(125000 - 300, backend.state().user("u1001").wallet("DIAMOND"));
        store.dismiss();

        tool(room, "Lock room");
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lockPasswordId) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.lockPasswordId)).setText("2468");
        tap("Confirm");
        until(() -> r.locked);
        assertEquals("2468", r.password);
        until(() -> "Room locked".equals(ShadowToast.getTextOfLatestToast()));
    }
}
