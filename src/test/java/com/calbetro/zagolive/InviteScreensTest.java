/*
 * Covers the link-invite screens and My_Rewards_Fragment by starting or hosting them directly.
 * host() places the fragment in a plain AppCompatActivity. tapUntilStarted() keeps tapping until
 * the screen has loaded enough to start something, then returns that intent. start() turns each
 * captured intent into a running activity, so the chain can be followed from one screen to the
 * next.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Activity_Invitation_Gift_Activity;
import com.calbetro.zagolive.activity.Link_Invite_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.My_Code_Activity;
import com.calbetro.zagolive.activity.My_Invitation_Activity;
import com.calbetro.zagolive.fragment.My_Rewards_Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.backend.Backend;

/**
 * Job 167: the link-invite screens (active templates shared with my code, invite by ID, the
 * personalized invitation gift); job 168: my rewards (my invitations, my code). Nothing in the app
 * starts Link_Invite_Activity or hosts My_Rewards_Fragment, so the test does.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteScreensTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** A plain activity holding the fragment, as a host screen would. */
    static AppCompatActivity host(Fragment f) {
        // setup() runs the activity through resume; commitNow() adds the fragment at once, so its
        // views can be found as soon as this returns.
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return a;
    }

    /** Taps until the view's screen has what it needs loaded and starts something. */
    static Intent tapUntilStarted(Activity a, int id) {
        // Empties the queue first, so that only an intent caused by these taps counts.
        while (nextStarted() != null) { }
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // A tap made before the data has loaded starts nothing, so the tap is repeated on each
            // poll until an intent appears.
            a.findViewById(id).performClick();
            return (started[0] = nextStarted()) != null;
        });
        return started[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void templatesIdInviteAndThePersonalizedGift() {
        MainActivity main = TasksTest.signIn("lia@mail.example", "Lia");
        String code = backend.state().userByEmail("lia@mail.example").shortId;
        Link_Invite_Activity li = (Link_Invite_Activity) start(new Intent(main, Link_Invite_Activity.class));
        RecyclerView templates = li.findViewById(R.id.templateListId);
        // Only the two active templates are listed; the test then checks their order and that an
        // inactive one is absent.
        waitFor(() -> templates.getChildCount() == 2);
        List<String> texts = visibleTexts(li);
        assertTrue(texts.indexOf("Party night") < texts.indexOf("Join my live"));
        assertFalse(texts.contains("Old banner"));
        Intent shared = tapUntilStarted(li, R.id.templateShareId);
        // The shared template text ends with "Code: " and the user's code.
        assertTrue(shared.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("Code: " + code));

        li.findViewById(R.id.idInviteTab).performClick();
        // The tab's views may not exist until the tab has been opened, hence the null check before
        // the text is read.
        waitFor(() -> li.findViewById(R.id.idInviteCodeId) != null && text(li, R.id.idInviteCodeId).equals(code));

        li.findViewById(R.id.linkInviteTab).performClick();
        waitFor(() -> li.findViewById(R.id.incomeRankTab) != null);
        li.findViewById(R.id.incomeRankTab).performClick();
        // The income-rank tab asks for confirmation in a dialog before the personalized option
        // appears.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirmButtonId).performClick();
        waitFor(() -> li.findViewById(R.id.personalizedId) != null);
        Intent gift = tapUntilStarted(li, R.id.personalizedId);
        Activity g = start(gift);
        assertEquals(Activity_Invitation_Gift_Activity.class, g.getClass());
        waitFor(() -> text(g, R.id.giftCodeId).equals("My code: " + code));
        // The gift screen shows the same rewards the bonus screen gives: 100 to the inviter and 50
        // to the friend who joins.
        assertEquals("Earn 100 per friend", text(g, R.id.giftInviterRewardId));
        assertEquals("Your friend gets 50 when they join", text(g, R.id.giftInviteeRewardId));
    }

    @Test
    public void myRewardsOpenMyInvitationsAndMyCode() {
        TasksTest.signIn("rafi@mail.example", "Rafi Host");
        AppCompatActivity a = host(new My_Rewards_Fragment());
        Activity invitations = start(tapUntilStarted(a, R.id.moreTextId));
        assertEquals(My_Invitation_Activity.class, invitations.getClass());
        waitFor(() -> visibleTexts(invitations).contains("Mina Viewer"));
        // The seed host has one invitee and 100 earned, the same amount as the inviter reward.
        assertEquals("1", text(invitations, R.id.invitationTotalId));
        assertEquals("100", text(invitations, R.id.invitationEarnedId));

        Activity myCode = start(tapUntilStarted(a, R.id.qrCodeAreaID));
        assertEquals(My_Code_Activity.class, myCode.getClass());
        waitFor(() -> text(myCode, R.id.myCodeId).equals("1001"));
        // The link is the backend's base URL plus the download page, with the code as ref.
        assertEquals(backend.baseUrl() + "pages/download?ref=1001", text(myCode, R.id.myCodeLinkId));
    }
}
