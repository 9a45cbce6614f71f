/*
 * Tests the Settings screen reached after a real sign-in. Its rows start their screens or show a
 * toast, and its block list, fed by the stub backend, unblocks a user from chat and live at once.
 * The row and text helpers find list rows by the name they show.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Block_List_Activity;
import com.calbetro.zagolive.activity.Language_Setting_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Settings_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/**
 * Job 170: Settings' rows open their screens (help says "coming soon"); job 48: its block list
 * shows one row per user blocked in chat and live, and unblocking lifts both.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** Signs in from the launcher, then opens Settings as the me tab does. */
    static Settings_Activity signedInSettings(String email, String name) {
        // Signs in through the launcher first so a session exists, then starts Settings directly
        // with an explicit intent.
        SignInTest.pickGoogleAccount(launch(), email, name);
        follow(MainActivity.class);
        return (Settings_Activity) start(new Intent(RuntimeEnvironment.getApplication(), Settings_Activity.class));
    }

    @Test
    public void rowsOpenTheirScreensAndTheBlockListUnblocksChatAndLive() {
        Settings_Activity settings = signedInSettings("rafi@mail.example", "Rafi Host");
        settings.findViewById(R.id.languageSettingsId).performClick();
        follow(Language_Setting_Activity.class);
        settings.findViewById(R.id.helpFeedbackId).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.blockListId).performClick();
        Block_List_Activity blocks = follow(Block_List_Activity.class);
        TextView title = blocks.findViewById(R.id.blockTitleId);
        // The title carries the count: two rows before the unblock, one after.
        waitFor(() -> "Block list · 2".equals(title.getText().toString()));
        View mina = row(blocks.findViewById(R.id.blockListRecyclerId), "Mina Viewer");
        // A single row covers a user who is blocked in both chat and live.
        assertEquals("Blocked in chat and live", text(mina, R.id.blockedKindId));

        mina.findViewById(R.id.blockedUnblockId).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirmOkId).performClick();
        waitFor(() -> "Block list · 1".equals(title.getText().toString()));
        assertEquals("Mina Viewer unblocked", ShadowToast.getTextOfLatestToast());
        // Reads the backend state under its lock while checking it.
        synchronized (backend.state()) {
            assertTrue(backend.state().blocks.chat.isEmpty());
            // After the unblock, one room block made by u1001 is still there, so the unblock did
            // not clear that whole list.
            assertEquals(1, backend.state().blocks.rooms.stream().filter(b -> b.by.equals("u1001")).count());
            // Another host's block on the same user stays.
            assertTrue(backend.state().blocks.rooms.stream().anyMatch(b -> b.user.equals("u1004")));
        }
    }

    /** The list's row whose name is the text. */
    static View row(RecyclerView list, String name) {
        // Only the list's attached children are scanned, so the row must be laid out; if nothing
        // matches, the test fails with the missing name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.blockedNameId))) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The same lookup as the seller tests' helper, but it starts from any view, so it works inside
     * a list row.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
