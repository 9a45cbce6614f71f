/*
 * Reports a user from the chat screen. The options dialog's report entry opens the reason screen,
 * whose submit refuses to send until a reason chip is picked. After the backend stores the report,
 * the screen finishes. chatWith signs in and opens the chat the way a profile does.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.google.android.flexbox.FlexboxLayout;
import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Report_Reason_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.SocialArea;

/** Job 46: report a user from the chat's options, with a reason and details. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** Signs in and opens the chat with that user, as their profile does. */
    static Chat_Activity chatWith(String email, String name, String userId, String userName) {
        SignInTest.pickGoogleAccount(launch(), email, name);
        MainActivity main = follow(MainActivity.class);
        Chat_Activity.open(main, userId, userName, null);
        return follow(Chat_Activity.class);
    }

    @Test
    public void reportsAUserFromChat() {
        Chat_Activity chat = chatWith("mina@mail.example", "Mina Viewer", "u1003", "Karim Seller");
        chat.findViewById(R.id.threeDothId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.optionReportId).performClick();
        Report_Reason_Activity report = follow(Report_Reason_Activity.class);
        FlexboxLayout chips = report.findViewById(R.id.reportChipsId);
        // Reason chips load from the backend; six must be present before any tap.
        waitFor(() -> chips.getChildCount() == 6);

        // Submitting with no reason only shows a toast; the single stored report checked below
        // proves nothing was sent here.
        report.findViewById(R.id.reportSubmitId).performClick();
        assertEquals("Pick a reason", ShadowToast.getTextOfLatestToast());
        // The first chip maps to the SPAM reason stored below.
        chips.getChildAt(0).performClick();
        ((EditText) report.findViewById(R.id.reportDetailsId)).setText("Sends links all day");
        report.findViewById(R.id.reportSubmitId).performClick();
        // The screen finishes itself once the report is accepted.
        waitFor(report::isFinishing);
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
        synchronized (backend.state()) {
            SocialArea.Report r = backend.state().social.reports.get(0);
            // The fields are joined into one string, so a mismatch shows reporter, reported user,
            // reason and details at once; the reporter is the signed-in viewer's ID.
            assertEquals("u1004 u1003 SPAM Sends links all day", r.by + " " + r.user + " " + r.reason + " " + r.details);
        }
    }
}
