/*
 * Runs the host's seat controls in room v1001 against the stub backend, with a listener peer who
 * takes seat 1. Each action is a seat tap followed by a menu choice. Each is checked on the
 * backend's room record and on the seat grid, and the peer must hear a SEATS signal after the
 * mute. The invite step opens the audience list from an empty seat and calls the listener, then
 * expects one INVITE request on the backend and an INVITE signal addressed to u1004.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** Job 100: the host mutes and removes someone on a seat, locks an empty seat and invites a listener to the mic. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomHostSeatsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostRunsTheSeats() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");
        VoicePeer mina = VoicePeer.enter(backend, "v1001", "u1004");
        chatReady(room);
        mina.take(1);
        until(() -> seat(room, 1).equals("Mina Viewer"));

        tapSeat(room, 1);
        tap("Mute seat");
        until(() -> r.seats.get(1).muted
                && seats(room).getChildAt(1).findViewById(R.id.muteIconId).getVisibility() == View.VISIBLE);
        assertTrue(mina.heard("\"sig\":\"SEATS\""));
        tapSeat(room, 1);
        tap("Remove from seat");
        // After removal the seat shows its number, which is one more than its index, so seat 1
        // reads "2".
        until(() -> r.seats.get(1).user == null && seat(room, 1).equals("2"));

        tapSeat(room, 3);
        tap("Lock seat");
        until(() -> r.seats.get(3).locked && seat(room, 3).equals("Locked"));

        // Invite: from an empty seat to the audience, where the listener gets a call-up.
        tapSeat(room, 1);
        tap("Invite to the mic");
        Dialog views = ShadowDialog.getLatestDialog();
        views.findViewById(R.id.tabViewsId).performClick();
        RecyclerView members = views.findViewById(R.id.viewsListId);
        // Two rows are expected, matching the two people who entered the room.
        until(() -> members.getChildCount() == 2);
        row(members, "Mina Viewer").findViewById(R.id.memberCallId).performClick();
        until(() -> !r.requests.isEmpty());
        assertEquals("INVITE", r.requests.get(0).type);
        assertEquals("u1004", r.requests.get(0).user);
        until(() -> mina.heard("\"sig\":\"INVITE\"") && mina.heard("\"targetId\":\"u1004\""));
    }
}
