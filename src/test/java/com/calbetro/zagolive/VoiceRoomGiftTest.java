package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.fragment.DynamicGiftFragment;
import com.calbetro.zagolive.utils.SVGAManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Jobs 102 (gifts with a quantity, from a named category's page and from another category's
 * own send) and 104 (the room's contribution ranking).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomGiftTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void giftsGoToTheHostTimesTheQuantity() {
        VoicePeer rafi = VoicePeer.enter(backend, "v1001", "u1001");
        Voice_room_Activity room = open(signIn("mina@mail.example", "Mina Viewer"), "v1001");
        until(() -> seat(room, 0).equals("Rafi Host"));
        State.User mina = backend.state().user("u1004"), host = backend.state().user("u1001");
        chatReady(room);

        room.findViewById(R.id.giftBtnId).performClick();
        View panel = room.findViewById(R.id.voiceRoomPanelContentId);
        until(() -> find(panel, "Rose") != null);
        tap(panel, "Rose");
        room.findViewById(R.id.giftQty10Id).performClick();
        room.findViewById(R.id.giftSendId).performClick();
        until(() -> host.wallet("INCOME") == 100);
        assertEquals(1100, mina.wallet("DIAMOND"));
        until(() -> "Gift sent".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> rafi.heard("\"type\":\"GIFT\"") && rafi.heard("\"giftCount\":10"));
        until(() -> "100".contentEquals(
                ((TextView) seats(room).getChildAt(0).findViewById(R.id.normalUserGiftCounter)).getText()));

        // Another category's page has its own quantity and send.
        tap(panel, "Party");
        until(() -> page(room) != null && find(page(room), "Drum") != null);
        View page = page(room);
        tap(page, "Drum");
        page.findViewById(R.id.quantity_20Id).performClick();
        page.findViewById(R.id.btnSendGift).performClick();
        until(() -> host.wallet("INCOME") == 700);
        assertEquals(500, mina.wallet("DIAMOND"));

        // Job 104: the ranking counts what was given today.
        room.findViewById(R.id.voiceRoomPanelId).performClick();
        room.findViewById(R.id.contributionId).performClick();
        // The podium cuts names to nine letters.
        until(() -> find(panel, "Mina View...") != null);
        assertNotNull(find(panel, "700"));
    }

    @Test
    public void leavingBeforeAGiftPageFailsIsSafe() throws Exception {
        Voice_room_Activity.open(signIn("mina@mail.example", "Mina Viewer"), "v1001");
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = nextStarted()) != null
                && Voice_room_Activity.class.getName().equals(intent[0].getComponent().getClassName()));
        ActivityController<Voice_room_Activity> controller =
                Robolectric.buildActivity(Voice_room_Activity.class, intent[0]).setup();
        Voice_room_Activity room = controller.get();
        until(() -> seats(room).getChildCount() > 0);
        room.findViewById(R.id.giftBtnId).performClick();
        View panel = room.findViewById(R.id.voiceRoomPanelContentId);
        until(() -> find(panel, "Rose") != null);
        // The other test may have left the Party gifts in the app's cache, and then no request would
        // go out.
        SVGAManager.getInstance().clearMemoryCache();

        // The backend answers nothing until the Party page's request has timed out (30 s), and
        // Mina leaves the room before that.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (backend.state()) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) { }
            }
        }).start();
        held.await();
        try {
            tap(panel, "Party");
            until(() -> page(room) != null);
            controller.pause().stop().destroy();
            settle(35_000);
        } finally {
            release.countDown();
        }
        assertNotEquals("Failed to load gifts", ShadowToast.getTextOfLatestToast());
    }

    /** The page of the category without a page of its own. */
    static View page(Voice_room_Activity room) {
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicGiftFragment && f.getView() != null && f.getView().isShown()) return f.getView();
        }
        return null;
    }
}
