/*
 * Blocks a peer from the chat's options dialog and confirms it. It then opens the block list to
 * check its count, search filtering, date and kind labels, and finally unblocks from the same
 * dialog. chatBlocked reads the backend's chat blocks under the state's lock, so each toast is
 * matched by a check of the stored result.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Block_List_Activity;
import com.calbetro.zagolive.activity.Chat_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.backend.Backend;

/**
 * Jobs 47 and 48: block and unblock from the chat's options; the block list shows that block with
 * its date, merges a user's chat and live blocks, and its search filters by name.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /**
     * True when a chat block by u1001 against u1002 exists; holding the state object's monitor
     * keeps the read from racing the backend's own updates to the list.
     */
    private static boolean chatBlocked() {
        synchronized (backend.state()) {
            return backend.state().blocks.chat.stream().anyMatch(b -> b.by.equals("u1001") && b.user.equals("u1002"));
        }
    }

    /**
     * Opens the three-dot dialog afresh on each call, because its block option's label flips
     * between block and unblock, and returns that option from the latest dialog.
     */
    private static TextView option(Chat_Activity chat) {
        chat.findViewById(R.id.threeDothId).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.optionBlockId);
    }

    @Test
    public void blockInChatShowsInTheMergedListThenUnblock() {
        Chat_Activity chat = ReportTest.chatWith("rafi@mail.example", "Rafi Host", "u1002", "Nadia Agency");
        TextView block = option(chat);
        assertEquals("Block user", block.getText().toString());
        block.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkId).performClick();
        waitFor(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(chatBlocked());

        // The block list opens from the chat activity, which stays alive for the unblock at the
        // end.
        Block_List_Activity list = (Block_List_Activity) start(new Intent(chat, Block_List_Activity.class));
        RecyclerView rows = list.findViewById(R.id.blockListRecyclerId);
        // Both the title and the adapter must agree on three entries before searching, so the
        // search filters a fully loaded list.
        waitFor(() -> "Block list · 3".equals(ProfileTest.text(list.getWindow().getDecorView(), R.id.blockTitleId))
                && rows.getAdapter().getItemCount() == 3);
        ((EditText) list.findViewById(R.id.blockSearchId)).setText("nad");
        // Waiting for a single laid-out row lets the filtered list settle before that row is read.
        waitFor(() -> rows.getChildCount() == 1);
        // The prefix is today's date in the US-locale "dd MMM yyyy" form, which the block made
        // just above must carry.
        assertTrue(SettingsTest.text(SettingsTest.row(rows, "Nadia Agency"), R.id.blockedAtId)
                .startsWith("Blocked " + new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date())));
        ((EditText) list.findViewById(R.id.blockSearchId)).setText("min");
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Blocked in chat and live", SettingsTest.text(SettingsTest.row(rows, "Mina Viewer"), R.id.blockedKindId));
        ((EditText) list.findViewById(R.id.blockSearchId)).setText("zed");
        // Read without waiting, so the empty-state text for an unmatched query is expected as soon
        // as the search text is set.
        assertEquals("No blocked user matches zed", ProfileTest.text(list.getWindow().getDecorView(), R.id.blockEmptyTextId));

        // Reopening the options on the same chat must now show the flipped label.
        block = option(chat);
        assertEquals("Unblock user", block.getText().toString());
        block.performClick();
        waitFor(() -> "User unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(chatBlocked());
    }
}
