/*
 * User u1001 opens room v1001, and a peer u1004 enters and takes seat 1. The host promotes the
 * peer from the seat menu, and the test waits until the backend's admin set holds u1004 and the
 * peer has heard the ADMINS signal. The admins tool must then list two admins. Removing u1004 from
 * that list must leave exactly one admin on the backend.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** Job 108: the host makes someone on a seat an admin, lists the admins and removes one. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomAdminsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostAddsListsAndRemovesAdmins() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");
        VoicePeer mina = VoicePeer.enter(backend, "v1001", "u1004");
        // Waiting for the host's chat before the peer sits means the SIG_SEATS signal sent by
        // take() reaches a connected chat.
        chatReady(room);
        mina.take(1);
        until(() -> seat(room, 1).equals("Mina Viewer"));
        tapSeat(room, 1);
        tap("Make admin");
        until(() -> r.admins.contains("u1004") && mina.heard("\"sig\":\"ADMINS\""));

        tool(room, "Admins");
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.adminsRecyclerView);
        // Two rows: the admin the room already had and the one just added.
        until(() -> list.getChildCount() == 2);
        assertNotNull(find(list, "Nadia Agency"));
        // The row's imageView56 is tapped to remove that admin; the backend check below confirms
        // the removal.
        row(list, "Mina Viewer").findViewById(R.id.imageView56).performClick();
        until(() -> !r.admins.contains("u1004"));
        assertEquals(1, r.admins.size());
    }
}
