/*
 * A new user u1010-style account with level 0 goes from Go Live's audio option to the create
 * screen. Picking the 16-seat plan must disable create, relabel it with the level needed and show
 * a toast when it is tapped anyway. The 8-seat plan with a title must then create a room, and the
 * test checks it on the backend and on screen. The room's id is "v" plus the user's short id, and
 * its creator sits on seat 0. Finally, the host must appear as a member of the room's media room.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetro.zagolive.activity.Create_Voice_Room_Activity;
import com.calbetro.zagolive.activity.Go_Live_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.VoiceArea;

/** Job 97 (create a party room; without a room Go Live leads there) and the level-gated seat plans it rests on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomCreateTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void aNewHostCreatesARoomWithAPlanTheirLevelReaches() {
        MainActivity main = signIn("lina@mail.example", "Lina");
        // start() returns the created activity, cast here to reach its views.
        Go_Live_Activity go = (Go_Live_Activity) start(new Intent(main, Go_Live_Activity.class));
        go.findViewById(R.id.audioLiveId).performClick();
        go.findViewById(R.id.GoLiveId).performClick();
        Create_Voice_Room_Activity create = follow(Create_Voice_Room_Activity.class);
        TextView button = create.findViewById(R.id.createPartyBtnId);

        // Level 0: the 16-seat plan needs level 5, and create refuses it.
        create.findViewById(R.id.partySeatPlan_3).performClick();
        until(() -> "Needs level 5".contentEquals(button.getText()));
        assertFalse(button.isEnabled());
        // Tapping the disabled button still runs its handler, which explains the refusal with a
        // toast.
        button.performClick();
        assertEquals("Level 5 is needed for 16 seats", ShadowToast.getTextOfLatestToast());

        // Plan 1 is the 8-seat plan, as the seatCount assertion below confirms.
        create.findViewById(R.id.partySeatPlan_1).performClick();
        ((EditText) create.findViewById(R.id.titleId)).setText("Lina's Party");
        button.performClick();
        Voice_room_Activity room = entered();
        State.User lina = backend.state().userByEmail("lina@mail.example");
        // The new room's id is "v" followed by the creator's short id.
        VoiceArea.Room made = room(backend, "v" + lina.shortId);
        assertEquals("Lina's Party", made.name);
        assertEquals(8, made.seatCount);
        // The creator is placed on seat 0 of the new room.
        assertEquals(lina.id, made.seats.get(0).user);
        until(() -> seats(room).getChildCount() == 8 && seat(room, 0).equals("Lina"));
        assertEquals("Lina's Party", text(room, R.id.roomNameId));
        // A new room runs on CalbeTro: the host is in its LiveKit room.
        until(() -> VoiceRooms.members("livekit/voice_v" + lina.shortId).contains(lina.shortId));
    }
}
