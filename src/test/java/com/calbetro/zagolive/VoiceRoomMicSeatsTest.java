/*
 * Has the host of room v1001 buy more mic seats from the Mic seats sheet. The sheet's grid must
 * hold eight options. Choosing the twelve-seat option at 300 raises the room to 12 seats on the
 * backend and on screen, and takes 300 of the host's 125000 diamonds.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** Job 101: the host opens more mic seats, paid from their diamonds. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomMicSeatsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostBuysFourMoreSeats() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");
        tool(room, "Mic seats");
        Dialog sheet = ShadowDialog.getLatestDialog();
        until(() -> ((RecyclerView) sheet.findViewById(R.id.micSeatsGridId)).getChildCount() == 8);
        tapWhenShown("12 seats · 300");
        until(() -> r.seatCount == 12 && seats(room).getChildCount() == 12);
        assertEquals(125000 - 300, backend.state().user("u1001").wallet("DIAMOND"));
        // Seats are labelled from 1, so index 11, the last of 12, shows "12".
        assertEquals("12", seat(room, 11));
    }
}
