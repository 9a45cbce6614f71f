/*
 * Checks the long-press menu on chat lines: entries built from emails and phone numbers found in
 * the text, copying, selectable text, and deleting one's own message. It also checks the verified
 * reseller's header and blocking from the options dialog. hold and pick drive the AlertDialog
 * list; each test signs in a different seeded user.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.ChatListTest.*;
import static com.calbetro.zagolive.ChatTest.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 60: copy a message, its emails and phones, or select its text; job 61: delete my message;
 * job 65: a verified reseller's diamonds in the header; the options block the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatOptionsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    /** Long-presses the row showing the text; returns the menu's labels. */
    static List<String> hold(Chat_Activity chat, String text) {
        // Waits until the text shows, long-presses each laid-out row whose text view equals it,
        // then reads the labels from the latest AlertDialog's adapter in order.
        RecyclerView list = chat.findViewById(R.id.chatListId);
        waitFor(() -> visibleTexts(chat).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.msgTextId);
            // Rows without a text view of that id give null and are skipped.
            if (t != null && t.getText().toString().equals(text)) list.getChildAt(i).performLongClick();
        }
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) labels.add(menu.getAdapter().getItem(i).toString());
        return labels;
    }

    /**
     * Clicks the menu entry at that index, passing it as both position and id, with no row view.
     */
    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void copiesTheEmailPhoneOrWholeMessageAndSelectsText() {
        MainActivity main = signIn("lina@mail.example", "Lina");
        String me = idOf("lina@mail.example");
        String text = "Mail rafi@mail.example or call +880 1711 223344";
        post("u1001", me, text, 1);
        Chat_Activity chat = openChat(main, me, "u1001", "Rafi Host");
        // For a peer's message the order is one entry per email, one per phone, then copy and
        // select; no delete is offered.
        assertEquals(List.of("Copy “rafi@mail.example”", "Copy “+880 1711 223344”", "Copy message",
                "Select text"), hold(chat, text));
        // Index 1 is the phone entry; the clipboard must hold the number exactly as written,
        // spaces included.
        pick(1);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+880 1711 223344", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        hold(chat, text);
        // Index 3 is "Select text", which opens a dialog whose view showing the message must allow
        // text selection.
        pick(3);
        ArrayList<View> shown = new ArrayList<>();
        View select = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        select.findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(((TextView) shown.get(0)).isTextSelectable());
    }

    @Test
    public void deletesMyOwnMessage() {
        MainActivity main = signIn("omar@mail.example", "Omar");
        String me = idOf("omar@mail.example");
        post(me, "u1003", "Delete me", 2);
        post(me, "u1003", "Keep me", 1);
        Chat_Activity chat = openChat(main, me, "u1003", "Karim Seller");
        // For one's own message with no email or phone, Delete follows copy and select at index 2.
        assertEquals(List.of("Copy message", "Select text", "Delete"), hold(chat, "Delete me"));
        pick(2);
        // Deletion goes through a confirm dialog before the server call.
        tap(ShadowDialog.getLatestDialog(), R.id.confirmOkId);
        waitFor(() -> !visibleTexts(chat).contains("Delete me"));
        // Only the other message must remain stored between the two users.
        assertEquals(List.of("Keep me"), lines(me, "u1003").stream().map(m -> m.text).toList());
    }

    @Test
    public void verifiedResellerShowsTheirDiamondsInTheHeader() {
        MainActivity main = signIn("sami@mail.example", "Sami");
        Chat_Activity chat = openChat(main, idOf("sami@mail.example"), "u1003", "Karim Seller");
        View seller = chat.findViewById(R.id.diamondSellerAreaId);
        // The seller area starts hidden and shows once the peer's reseller data has loaded.
        waitFor(() -> seller.getVisibility() == View.VISIBLE);
        assertEquals("Available diamonds: 200000", text(seller, R.id.diamondSellerDiamondTVId));
    }

    @Test
    public void blocksThePeer() {
        MainActivity main = signIn("tara@mail.example", "Tara");
        String me = idOf("tara@mail.example");
        Chat_Activity chat = openChat(main, me, "u1004", "Mina Viewer");
        chat.findViewById(R.id.threeDothId).performClick();
        TextView block = ShadowDialog.getLatestDialog().findViewById(R.id.optionBlockId);
        assertEquals("Block user", block.getText().toString());
        block.performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.confirmOkId);
        waitFor(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
        // The block is checked on the server as well as by the toast.
        assertTrue(state().blocks.chatBlocked(me, "u1004"));
        // After blocking, sending is refused with a toast and the input keeps its text.
        type(chat, "Hi");
        waitFor(() -> "You can't message this user".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hi", ((EditText) chat.findViewById(R.id.chatInputId)).getText().toString());

    }
}
