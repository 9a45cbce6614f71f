/*
 * Checks the host withdraw screen and the live-history screen as seed host u1001, against the stub
 * backend's work-center area. Before each test it signs in and drops withdrawals made in the last
 * hour, so no earlier test has already used up the window's single request. fill() fills in the
 * withdraw form from start to finish and is also used by HostRequestTest. Each test checks both
 * what the screen shows, such as a toast or a details page, and the backend wallet and withdrawal
 * records.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.Centres.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.History_Activity;
import com.calbetro.zagolive.activity.Withdraw_Activity;
import com.calbetro.zagolive.activity.work_center.Purchases_details_Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.WorkCenterArea;

/**
 * Jobs 140, 141 and 155 as the seed host Rafi (VIDEO host, 2h10m live today, target 2 hours, one
 * request per half-month window); rules: the window's allowance and the hosted live type.
 */
@RunWith(RobolectricTestRunner.class)
public class HostEarningsTest {

    private static Backend backend;
    /**
     * Reset before each test from the live backend state.
     */
    private State.User rafi;
    private WorkCenterArea area;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Before
    public void signInAsRafi() {
        signIn("rafi@mail.example", "Rafi");
        rafi = backend.state().user("u1001");
        area = WorkCenterArea.of(backend.state());
        synchronized (backend.state()) {
            // Deletes only requests from the last 3,600,000 ms (one hour), so older records, like
            // the 40-day-old one added below, stay in the list.
            area.withdrawals.removeIf(w -> w.at > System.currentTimeMillis() - 3600_000L);
        }
    }

    /** Fills the form (bKash, the account, the diamonds) and confirms. */
    static Withdraw_Activity fill(boolean video, String diamonds) {
        Withdraw_Activity screen = open(Withdraw_Activity.class);
        // Waits until the method picker is visible before tapping it.
        waitFor(() -> screen.findViewById(R.id.methodPickerId).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.methodPickerId).performClick();
        // The method name text has no click listener itself, so the loop walks up its parents to
        // the row that handles the tap.
        View row = ShadowDialog.getLatestDialog().findViewById(R.id.methodItemNameId);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // When video is false the type stays at its default, which the AUDIO toast in
        // onlyAHostedLiveTypeCanBeWithdrawn shows to be AUDIO.
        if (video) screen.findViewById(R.id.videoTypeId).performClick();
        ((EditText) screen.findViewById(R.id.accountNumberEtId)).setText("01711000001");
        ((EditText) screen.findViewById(R.id.diamondsEtId)).setText(diamonds);
        screen.findViewById(R.id.confirm_buttonID).performClick();
        // Returns the screen so callers can submit the form again or read its state.
        return screen;
    }

    @Test
    public void withdrawTakesTheDiamondsThenTheWindowsAllowanceIsUsed() {
        long before = rafi.wallet("DIAMOND");
        Withdraw_Activity screen = fill(true, "20000");
        Purchases_details_Activity done = follow(Purchases_details_Activity.class);
        // 20000 diamonds show as ৳200 on the details screen, so 100 diamonds count as one taka
        // here.
        assertEquals("৳200", ((TextView) done.findViewById(R.id.myPackagePriceId)).getText().toString());
        assertEquals(before - 20000, rafi.wallet("DIAMOND"));
        // The newest withdrawal record keeps the live type chosen on the form.
        assertEquals("VIDEO", area.withdrawals.get(area.withdrawals.size() - 1).liveType);

        // The reloaded info says this window's one request is used.
        waitFor(() -> {
            ((EditText) screen.findViewById(R.id.accountNumberEtId)).setText("01711000001");
            ((EditText) screen.findViewById(R.id.diamondsEtId)).setText("20000");
            // The form is filled again and confirmed on every poll, because the limit is enforced
            // only after the screen reloads its info.
            screen.findViewById(R.id.confirm_buttonID).performClick();
            String t = ShadowToast.getTextOfLatestToast();
            return t != null && t.startsWith("Only 1 requests allowed in");
        });
        // The refused second request left the wallet unchanged.
        assertEquals(before - 20000, rafi.wallet("DIAMOND"));
    }

    @Test
    public void onlyAHostedLiveTypeCanBeWithdrawn() {
        long before = rafi.wallet("DIAMOND");
        fill(false, "20000");
        // The seed host hosts video only, so an AUDIO withdrawal is refused and no diamonds are
        // taken.
        waitFor(() -> "You don't host AUDIO lives".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, rafi.wallet("DIAMOND"));
    }

    @Test
    public void historyTabListsTheRequests() {
        WorkCenterArea.Withdrawal old = new WorkCenterArea.Withdrawal();
        old.id = "w-old";
        old.userId = rafi.id;
        old.account = "01711000001";
        old.liveType = "VIDEO";
        old.amount = "150";
        old.diamonds = 15000;
        // Dated 40 days ago, so the one-hour cleanup in @Before never removes it.
        old.at = System.currentTimeMillis() - 40L * 24 * 3600_000L;
        synchronized (backend.state()) {
            area.withdrawals.add(0, old);
        }
        Withdraw_Activity screen = open(Withdraw_Activity.class);
        screen.findViewById(R.id.tabHistoryId).performClick();
        RecyclerView list = screen.findViewById(R.id.historyRVId);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // A history row shows the live type as "Video", then a middle dot, then the account.
        assertTrue(visibleTexts(screen).contains("Video · 01711000001"));
    }

    @Test
    public void liveHistoryShowsTheMonthsDaysByType() {
        History_Activity screen = open(History_Activity.class);
        TextView month = screen.findViewById(R.id.historyMonthTextId);
        // YearMonth.toString gives the yyyy-MM form, computed in UTC to match the header.
        waitFor(() -> YearMonth.now(ZoneOffset.UTC).toString().equals(month.getText().toString()));
        // Today's row and the month total both show the seed host's 2h10m of video live.
        assertTrue(visibleTexts(screen).contains(LocalDate.now(ZoneOffset.UTC) + " · 02:10:00"));
        assertTrue(visibleTexts(screen).contains("Total 02:10:00"));

        screen.findViewById(R.id.tabAudioId).performClick();
        waitFor(() -> screen.findViewById(R.id.historyEmptyId).getVisibility() == View.VISIBLE);
        // The audio tab has no days, so its total is zero.
        assertTrue(visibleTexts(screen).contains("Total 00:00:00"));
    }
}
