/*
 * Robolectric tests of the agency centre screen against the shared local backend, signed in as the
 * seed agency account before each test. Each test acts through the real views, uses waitFor to run
 * the main looper until toasts, list counts or totals match, then checks user roles directly in
 * backend state.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.Centres.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.work_center.Agency_center_Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Jobs 144–146 as the seed agency Nadia: Mina's AUDIO request waits for her, Rafi hosts VIDEO for
 * her (3200 diamonds today, 3000 before), Karim's old request was rejected.
 */
@RunWith(RobolectricTestRunner.class)
public class AgencyCenterTest {

    private static Backend backend;
    private Agency_center_Activity screen;
    private RecyclerView list;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started in @BeforeClass so the backend and its settings exist before the Application
        // starts.
        backend = backend();
    }

    @Before
    public void openAsNadia() {
        signIn("nadia@mail.example", "Nadia");
        screen = open(Agency_center_Activity.class);
        list = screen.findViewById(R.id.listRVId);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingARequestMakesTheUserAHost() {
        State.User mina = backend.state().user("u1004");
        // Row 0 of the requests tab is the pending request of user u1004; accepting it also needs
        // the confirm dialog.
        tapRow(list, 0, R.id.acceptBtnId);
        tapInDialog(R.id.confirmBtnId);
        waitFor(() -> "Request accepted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("HOST", mina.role);
        // Once the only pending request is accepted the list has no rows, so the empty area shows.
        waitFor(() -> screen.findViewById(R.id.emptyAreaId).getVisibility() == View.VISIBLE);
    }

    /** Sets a date in the picker on top and confirms it. */
    private static void pick(LocalDate d) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so LocalDate's month 7 is passed as 6.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myHostsBySearchAndDateRangeThenRemoved() {
        screen.findViewById(R.id.tabHostsId).performClick();
        ((EditText) screen.findViewById(R.id.searchEtId)).setText("Rafi");
        // Advances the main looper clock by 400 ms so that delayed work posted by typing the
        // search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // 6200 is the all-time video sum: 3200 today plus 3000 earlier.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && text(R.id.sumTotalTVId).equals("6200"));

        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        screen.findViewById(R.id.dateFilterBtnId).performClick();
        // The two picks set the start and then the end of the range, both today in UTC.
        pick(today);
        pick(today);
        // With the range cut to today, only today's 3200 remains.
        waitFor(() -> text(R.id.sumTotalTVId).equals("3200"));
        assertEquals("3200", text(R.id.sumVideoTVId));

        tapRow(list, 0, R.id.removeHostBtnId);
        tapInDialog(R.id.confirmBtnId);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // Removing the host sets user u1001's role back to USER in the backend.
        assertEquals("USER", backend.state().user("u1001").role);
    }

    @Test
    public void historyShowsTheDecidedRequests() {
        screen.findViewById(R.id.tabHistoryId).performClick();
        waitFor(() -> visibleTexts(screen).contains("Rejected"));
        assertTrue(visibleTexts(screen).contains("Karim Seller"));
    }
}
