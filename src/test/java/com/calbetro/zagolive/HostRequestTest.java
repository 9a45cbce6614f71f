/*
 * Signs in as the seed user with a pending AUDIO host request and checks three things: taking that
 * request back and sending a new one from the host-request screen, the diamond top-up history, and
 * the withdraw screen's live-hours check, which reuses HostEarningsTest.fill. Results are checked
 * on screen and in the stub backend's WorkCenterArea records.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.Centres.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Host_Requiest_Activity;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_History_Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.WorkCenterArea;

/**
 * Jobs 143 and 136 as the seed user Mina (an AUDIO request to Nadia's agency pending); rule: the
 * withdraw screen stops a request before the live-hours target is met.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRequestTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Before
    public void signInAsMina() {
        signIn("mina@mail.example", "Mina");
    }

    @Test
    public void pendingRequestIsTakenBackThenAnotherSent() {
        Host_Requiest_Activity screen = open(Host_Requiest_Activity.class);
        TextView pending = screen.findViewById(R.id.pendingTextTVId);
        // The pending area becomes visible only after the screen has loaded the user's request.
        waitFor(() -> screen.findViewById(R.id.pendingAreaId).getVisibility() == View.VISIBLE);
        assertEquals("Your Audio live host request to Nadia Agency is pending", pending.getText().toString());

        screen.findViewById(R.id.removeRequestBtnId).performClick();
        // Removing the request needs confirmation in a dialog.
        tapInDialog(R.id.confirmBtnId);
        RecyclerView agencies = screen.findViewById(R.id.agenciesRVId);
        // An agency is picked from the list, and the live type is chosen in the dialog that opens.
        tapRow(agencies, 0, 0);
        tapInDialog(R.id.videoLiveBtnId);
        waitFor(() -> pending.getText().toString().equals("Your Video live host request to Nadia Agency is pending"));

        WorkCenterArea area = WorkCenterArea.of(backend.state());
        // The taken-back request stays in the list with status "removed" rather than being
        // deleted.
        assertEquals("removed", area.requests.get(0).status);
        // The new request is appended at the end of the list.
        WorkCenterArea.HostRequest sent = area.requests.get(area.requests.size() - 1);
        assertEquals("pending", sent.status);
        assertEquals("VIDEO", sent.liveType);
    }

    @Test
    public void topUpHistoryShowsTheSellersRecharge() {
        Diamond_History_Activity screen = open(Diamond_History_Activity.class);
        RecyclerView list = screen.findViewById(R.id.historyListId);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(visibleTexts(screen).contains("Karim Seller"));
        assertTrue(visibleTexts(screen).contains("BDT 100"));
    }

    @Test
    public void withdrawWaitsForTheLiveHoursTarget() {
        HostEarningsTest.fill(false, "10000");
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast is read without waiting, so it must appear as soon as confirm is clicked; this
        // user has no live time toward the 2-hour target.
        assertTrue(toast, toast.startsWith("Live 0h 00m of 2 hours in "));
        // A refused request leaves no withdrawal record at all.
        assertTrue(WorkCenterArea.of(backend.state()).withdrawals.isEmpty());
    }
}
