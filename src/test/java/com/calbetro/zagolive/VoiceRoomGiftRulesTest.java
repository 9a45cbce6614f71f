/*
 * Checks that a gift to several receivers is refused when the sender's diamonds can't cover all of
 * them, and that the same gift to one receiver goes through. Two peers join room v1001 through the
 * stub backend and one takes seat 1. The signed-in user then picks Luxury, then Yacht, for all on
 * mic. The refusal dialog must show while the wallet and the room's given list stay untouched, and
 * after one target is picked the whole 5000 diamonds move to u1001's income.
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
import stubs.backend.State;

/** The gift rule: the price times the quantity times the receivers must be in the sender's diamonds. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomGiftRulesTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void aGiftForTwoCostsTwiceAndNeedsTheDiamonds() {
        // u1001 is in the room but not on seat 1, and it ends up as the single receiver below.
        VoicePeer.enter(backend, "v1001", "u1001");
        VoicePeer nadia = VoicePeer.enter(backend, "v1001", "u1002");
        nadia.take(1);
        Voice_room_Activity room = open(signIn("karim@mail.example", "Karim Seller"), "v1001");
        until(() -> seat(room, 1).equals("Nadia Agency"));
        State.User karim = backend.state().user("u1003");

        room.findViewById(R.id.giftBtnId).performClick();
        View panel = room.findViewById(R.id.voiceRoomPanelContentId);
        tap(panel, "All on mic");
        until(() -> find(panel, "Luxury") != null);
        tap(panel, "Luxury");
        until(() -> find(panel, "Yacht") != null);
        tap(panel, "Yacht");
        room.findViewById(R.id.giftSendId).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog refused = ShadowDialog.getLatestDialog();
        assertNotNull(refused.findViewById(R.id.insufficientRechargeId));
        // A refusal must not charge anything. Two receivers need twice what the 5000 diamonds
        // cover, since one receiver empties them exactly.
        assertEquals(5000, karim.wallet("DIAMOND"));
        assertTrue(room(backend, "v1001").given.isEmpty());
        refused.dismiss();

        // One receiver: the diamonds cover it.
        ((RecyclerView) panel.findViewById(R.id.giftTargetsId)).getChildAt(1).performClick();
        room.findViewById(R.id.giftSendId).performClick();
        // Going from 5000 diamonds to 0 with one receiver means one Yacht at this quantity costs
        // 5000, so two receivers would need 10000.
        until(() -> karim.wallet("DIAMOND") == 0);
        assertEquals(5000, backend.state().user("u1001").wallet("INCOME"));
        assertEquals(0, backend.state().user("u1002").wallet("INCOME"));
    }
}
