/*
 * u1002 has bought store item 8 and equipped it on the backend before opening v1001. Entering must
 * play exactly one full-screen entrance and store that vehicle's file as the active vehicle. After
 * chat is ready, peer u1001 enters and sends a join message naming its own vehicle file. That
 * message must raise the entrance count to 2.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.utils.TokenManager;
import com.opensource.svgaplayer.SVGAImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.State;

/** Job 118: the own vehicle's entrance plays on entering, and another user's as they come in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomEntranceTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void entrancesPlayForTheOwnVehicleAndOthers() {
        synchronized (backend.state()) { // Nadia has bought the dragon ride and put it in use
            State.User nadia = backend.state().user("u1002");
            backend.state().store.equip(nadia, backend.state().store.buy(nadia, 8, null).id);
        }
        Voice_room_Activity room = open(signIn("nadia@mail.example", "Nadia Agency"), "v1001");
        // The buy and equip were done on the backend, yet the app reads the vehicle itself on
        // entering, so exactly one entrance plays.
        until(() -> entrances() == 1);
        assertEquals("store/dragon.svga", TokenManager.getInstance(room).getActiveVehicle());

        chatReady(room);
        VoicePeer rafi = VoicePeer.enter(backend, "v1001", "u1001");
        // The join message carries a display name, a vehicle file and its type; receiving it plays
        // the second entrance.
        rafi.say(ChatMessage.join("Rafi Host", null, "store/vehicle_yacht.svga", "SVGA"));
        until(() -> entrances() == 2);
    }

    /** Full-screen entrances shown so far. */
    static long entrances() {
        // getShownDialogs() includes every dialog shown since the test began, so entrances already
        // closed still count. A dialog is an entrance when the first child of its content view is
        // an SVGAImageView.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(android.R.id.content) != null
                        && ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof SVGAImageView)
                .count();
    }
}
