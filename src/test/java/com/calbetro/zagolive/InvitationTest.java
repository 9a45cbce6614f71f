/*
 * Checks the invitation-bonus screen for the signed-in user: their code shown, copied and shared;
 * friend codes applied, with their own code and unknown codes refused; diamond rewards on both
 * sides; task progress; and invitees opening their profiles. A direct API call shows that a second
 * apply is refused. open() waits until the user's code has loaded, and toast() reads the latest
 * toast and then clears it, so each step sees only the toast it caused.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetro.zagolive.activity.Invitation_Bonus_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Public_Profile_Activity;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ReferralApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.TasksArea;

/**
 * Jobs 163-166: the invitation bonus (my code, earnings, invitees to their profiles), sharing and
 * copying my code, applying a friend's code once (never my own or an unknown one); sharing the app is
 * ProfileTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    private static Invitation_Bonus_Activity open(MainActivity main) {
        Invitation_Bonus_Activity.open(main);
        Invitation_Bonus_Activity inv = follow(Invitation_Bonus_Activity.class);
        // The label counts as loaded once it is longer than its "My code: " prefix.
        waitFor(() -> ((TextView) inv.findViewById(R.id.invCodeId)).getText().length() > "My code: ".length());
        return inv;
    }

    private static void apply(Invitation_Bonus_Activity inv, String code) {
        ((EditText) inv.findViewById(R.id.invApplyInputId)).setText(code);
        inv.findViewById(R.id.invApplyBtnId).performClick();
    }

    /** Waits for the toast and answers it. */
    private static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        String t = ShadowToast.getTextOfLatestToast();
        // Clearing it stops the next call from returning this same toast again.
        ShadowToast.reset();
        return t;
    }

    @Test
    public void myCodeIsSharedCopiedAndAFriendsCodeAppliesOnce() throws Exception {
        Invitation_Bonus_Activity inv = open(TasksTest.signIn("ivy@mail.example", "Ivy"));
        State.User ivy = backend.state().userByEmail("ivy@mail.example");
        State.User rafi = backend.state().user("u1001");
        assertEquals("My code: " + ivy.shortId, ((TextView) inv.findViewById(R.id.invCodeId)).getText().toString());
        assertTrue(visibleTexts(inv).contains("Earn 100 per friend"));

        inv.findViewById(R.id.invCopyId).performClick();
        ClipboardManager cb = (ClipboardManager) inv.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ivy.shortId, cb.getPrimaryClip().getItemAt(0).getText().toString());
        // Clears the queue of started intents so the next nextStarted() returns only the share
        // intent.
        while (nextStarted() != null) { }
        inv.findViewById(R.id.invInviteId).performClick();
        // The share goes through a chooser; its EXTRA_INTENT holds the send intent, and the
        // message is in that intent's EXTRA_TEXT.
        String shared = nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The message ends with a download link carrying the code as ref, followed by " Code: "
        // and the code.
        assertTrue(shared, shared.endsWith("pages/download?ref=" + ivy.shortId + " Code: " + ivy.shortId));

        // Clears toasts left by earlier steps so toast() waits for the one caused by this apply.
        ShadowToast.reset();
        apply(inv, ivy.shortId);
        assertEquals("You can't use your own code", toast());
        apply(inv, "999999");
        assertEquals("No one has this code", toast());

        long ivyBefore = ivy.wallet("DIAMOND"), rafiBefore = rafi.wallet("DIAMOND");
        // "1001" is u1001's code, as My_Code_Activity shows in InviteScreensTest.
        apply(inv, "1001");
        assertEquals("Code applied: you got 50 diamonds", toast());
        waitFor(() -> inv.findViewById(R.id.invApplyCardId).getVisibility() == View.GONE);
        // The person who applies gets 50 diamonds and the code's owner gets 100, and the apply
        // card hides after one use.
        assertEquals(ivyBefore + 50, ivy.wallet("DIAMOND"));
        assertEquals(rafiBefore + 100, rafi.wallet("DIAMOND"));
        // Read under the state's lock; the INVITE_LIVE task progress of the code's owner has gone
        // up to 1.
        synchronized (backend.state()) {
            TasksArea tasks = backend.state().tasks;
            assertEquals(1, tasks.standing("u1001", tasks.tasks.stream()
                    .filter(t -> t.key.equals("INVITE_LIVE")).findFirst().get()).progress);
        }

        // Once only.
        ReferralApi api = ApiClient.get(inv).create(ReferralApi.class);
        // Calling the API directly skips the hidden card: a second apply gets HTTP 409 and pays
        // nothing more.
        assertEquals(409, api.apply(new ReferralApi.ApplyBody("1002")).execute().code());
        assertEquals(ivyBefore + 50, ivy.wallet("DIAMOND"));
    }

    @Test
    public void inviteesOpenTheirProfilesAndLateJoinersCantApply() {
        synchronized (backend.state()) {
            // Moves u1001's creation time back 73 hours, past the time in which an account can
            // still apply a code, so the apply card is hidden.
            backend.state().user("u1001").createdAt -= 73 * 3_600_000L;
        }
        Invitation_Bonus_Activity inv = open(TasksTest.signIn("rafi@mail.example", "Rafi Host"));
        assertEquals(View.GONE, inv.findViewById(R.id.invApplyCardId).getVisibility());
        inv.findViewById(R.id.invTabRankId).performClick();
        ViewGroup list = inv.findViewById(R.id.invListId);
        assertTrue(visibleTexts(inv).contains("Mina Viewer"));
        while (nextStarted() != null) { }
        // The last row in the list is an invitee, and tapping it opens their public profile.
        list.getChildAt(list.getChildCount() - 1).performClick();
        Intent profile = nextStarted();
        assertEquals(Public_Profile_Activity.class.getName(), profile.getComponent().getClassName());
    }
}
