/*
 * Signs in a seeded user, opens a chat with u1001, sends the first gift from the gift sheet, and
 * checks both wallets, the stored gift record, the overlay and the new chat line. The helpers come
 * from ChatListTest and ChatTest through static imports.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.ChatListTest.*;
import static com.calbetro.zagolive.ChatTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.GiftsArea;

/** Job 62: a gift sent in chat moves the diamonds, plays on the overlay and shows as a chat line. */
@RunWith(RobolectricTestRunner.class)
public class ChatGiftTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Only the backend is started here; its state is read later through ChatListTest.state().
        backend();
    }

    @Test
    public void giftInChatMovesDiamondsPlaysAndShowsALine() {
        MainActivity main = signIn("lina@mail.example", "Lina");
        String me = idOf("lina@mail.example");
        // The recipient's balance is captured first, so the later check is relative: it must grow
        // by exactly 10.
        long rafi = state().user("u1001").wallet("DIAMOND");
        Chat_Activity chat = openChat(main, me, "u1001", "Rafi Host");
        chat.findViewById(R.id.giftSendAreaId).performClick();

        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView grid = sheet.findViewById(R.id.giftGridRVId);
        // Waits for three gift cells and a balance of "100", so the tap below hits a loaded grid;
        // 100 less the first gift's cost gives the 90 checked later.
        waitFor(() -> grid.getChildCount() == 3 && dialogText(R.id.giftBalanceId).equals("100"));
        assertEquals("Rafi Host", dialogText(R.id.giftHostNameId));
        assertEquals("Rose", text(grid.getChildAt(0), R.id.giftCellNameId));
        grid.getChildAt(0).performClick();
        sheet.findViewById(R.id.giftSendBtnId).performClick();

        waitFor(() -> !sheet.isShowing());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatGiftOverlayId).getVisibility());
        assertEquals(90, state().user(me).wallet("DIAMOND"));
        assertEquals(rafi + 10, state().user("u1001").wallet("DIAMOND"));
        // The gift record is read under the state's lock, like other direct reads of backend
        // lists.
        synchronized (state()) {
            GiftsArea.Sent sent = state().gifts.sent.get(0);
            assertEquals("INBOX", sent.context);
            assertEquals("u1001", sent.to);
        }
        waitFor(() -> visibleTexts(chat).contains("Sent Rose x1"));
        // The newest stored line between the two users is at index 0 and must have the GIFT type.
        assertEquals("GIFT", lines(me, "u1001").get(0).type);
    }
}
