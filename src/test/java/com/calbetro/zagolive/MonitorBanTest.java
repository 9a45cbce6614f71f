/*
 * Bans a user from the monitor panel together with their devices, then unbans them. Both the
 * dialogs the app shows and the stub backend's user status and device-ban list are checked. The
 * static helpers drive the users tab: details searches and opens the single matching row's dialog,
 * ban fills and submits the form that follows, message reads a dialog's body and find walks a view
 * tree by type. MonitorGateTest reuses details and ban.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.MonitorBlocksTest.confirm;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MonitorPanelActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;

/** Ban with devices, then unban: the user and their devices go back to how they were. */
@RunWith(RobolectricTestRunner.class)
public class MonitorBanTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** Searches the users tab and opens the found user's detail dialog. */
    static Dialog details(MonitorPanelActivity panel, String query) {
        panel.findViewById(R.id.monitorTabUsersId).performClick();
        ((EditText) panel.findViewById(R.id.monitorSearchId)).setText(query);
        panel.findViewById(R.id.monitorSearchBtnId).performClick();
        RecyclerView list = panel.findViewById(R.id.monitorListId);
        // Waits for exactly one result row, so a query matching several users, or none, times out
        // here.
        waitFor(() -> list.getChildCount() == 1);
        // The previous dialog is remembered so the wait ends only when a new dialog has opened,
        // not while an older one is still the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(0).findViewById(R.id.monitorRowActionId).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        // Reads the standard android.R.id.message view, which AlertDialog uses for its body text.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Fills the ban form (reason, devices too) and sends it. */
    static void ban(String reason) {
        // The ban form opens asynchronously after the detail dialog's positive button; the
        // presence of a CheckBox tells the form apart from the detail dialog.
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class) != null);
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The first EditText is taken as the reason field and the first CheckBox as the
        // include-devices option.
        find(form, EditText.class).setText(reason);
        find(form, CheckBox.class).setChecked(true);
        confirm(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void banWithDevicesThenUnbanRestoresTheUser() {
        State.User mina = backend.state().user("u1004");
        synchronized (backend.state()) {
            // A push token stored under an install key gives the ban a device to include; that key
            // is what the device ban records as installId.
            mina.fcmTokens.put("mina-phone", "push-token");
        }
        MonitorPanelActivity panel = MonitorBlocksTest.openPanel("nadia@mail.example", "Nadia Agency", null);
        assertTrue(message(details(panel, "mina")).contains("Status: ACTIVE"));
        // On an active user, the detail dialog's positive button leads on to the ban form.
        confirm(DialogInterface.BUTTON_POSITIVE);
        ban("Spam in rooms");
        waitFor(() -> "Mina Viewer banned".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (backend.state()) {
            assertEquals("BANNED", mina.status);
            assertEquals("Spam in rooms", mina.statusReason);
            assertEquals("mina-phone", backend.state().monitor.deviceBans.get(0).installId);
        }

        // The second lookup searches by id digits; on a banned user, the detail dialog's negative
        // button unbans.
        String banned = message(details(panel, "1004"));
        assertTrue(banned, banned.contains("Status: BANNED · Spam in rooms\nDevice bans: 1\n• mina-phone"));
        confirm(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "Mina Viewer unbanned".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (backend.state()) {
            assertEquals("ACTIVE", mina.status);
            // Unban clears the reason and removes the device ban too, not only the status.
            assertNull(mina.statusReason);
            assertTrue(backend.state().monitor.deviceBans.isEmpty());
        }
    }
}
