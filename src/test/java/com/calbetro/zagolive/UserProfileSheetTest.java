/*
 * Signs in as user u1004, opens the quick profile sheet for u1003 over the main screen, and
 * exercises three actions in order. Following updates the label and follower count on the sheet
 * first, and then on the backend. Tapping the ID area copies the ID text to the clipboard. The
 * message button starts the chat screen and dismisses the sheet.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.room.UserProfileSheet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.SocialArea;

/** Job 45: the quick profile sheet follows (job 39), copies the ID (job 30) and opens a chat. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileSheetTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void sheetFollowsCopiesAndMessages() {
        SignInTest.pickGoogleAccount(launch(), "mina@mail.example", "Mina Viewer");
        MainActivity main = follow(MainActivity.class);
        // The sheet's dialog is the latest one right after show(), but its content loads later.
        // The test therefore waits for the follow button to become visible before it reads any
        // field.
        new UserProfileSheet(main, null).show("u1003");
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        waitFor(() -> root.findViewById(R.id.sheetFollowBtnId).getVisibility() == View.VISIBLE);
        assertEquals("Karim Seller", ProfileTest.text(root, R.id.sheetNameId));
        assertEquals("Follow", ProfileTest.text(root, R.id.sheetFollowTextId));
        // A follower count of 0 before the click makes the "1" afterwards prove that this follow
        // added exactly one follower.
        assertEquals("0", ProfileTest.text(root, R.id.sheetFollowersId));

        root.findViewById(R.id.sheetFollowBtnId).performClick();
        waitFor(() -> "Following".equals(ProfileTest.text(root, R.id.sheetFollowTextId)));
        assertEquals("1", ProfileTest.text(root, R.id.sheetFollowersId));
        waitFor(() -> SocialArea.has(backend.state().social.follows, "u1004", "u1003")); // the sheet shows it before the answer

        root.findViewById(R.id.sheetIdAreaId).performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the "ID: " prefix plus the numeric part of u1003, not the full user
        // id.
        assertEquals("ID: 1003", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Drains every intent queued by sign-in and the earlier steps, so the nextStarted() after
        // the click returns the one the message button starts.
        while (nextStarted() != null) { }
        root.findViewById(R.id.sheetMessageBtnId).performClick();
        Intent chat = nextStarted();
        assertEquals(Chat_Activity.class.getName(), chat.getComponent().getClassName());
        assertFalse(sheet.isShowing());
    }
}
