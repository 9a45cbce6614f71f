/*
 * Opens the monitor panel with the powers the stub backend reports for a signed-in monitor and
 * checks its room-block list. It checks the power count, newest-first order, and removing one
 * block through a confirmation dialog, after which the backend's block list no longer holds it.
 * openPanel and confirm are shared with the ban and gate tests. openPanel can pass forged powers
 * instead, so a test can offer actions the backend should still refuse.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.MonitorPanelActivity;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.MonitorPowers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** Job 177: a monitor's powers come from the backend; the panel lists every room block and removes one. */
@RunWith(RobolectricTestRunner.class)
public class MonitorBlocksTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** Signs in, loads the powers from the backend, and opens the panel with them (or with forged ones). */
    static MonitorPanelActivity openPanel(String email, String name, ApiModels.MonitorInfo forged) {
        SignInTest.pickGoogleAccount(launch(), email, name);
        MainActivity main = follow(MainActivity.class);
        // ensureLoaded fetches asynchronously, so the panel is opened only once get() stops
        // returning null.
        MonitorPowers.ensureLoaded(main, null);
        waitFor(() -> MonitorPowers.get() != null);
        MonitorPanelActivity.open(main, forged != null ? forged : MonitorPowers.get());
        return follow(MonitorPanelActivity.class);
    }

    /**
     * Clicks a button on the latest dialog; the cast needs that dialog to be an androidx
     * AlertDialog.
     */
    static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void listsEveryRoomBlockAndRemovesOne() {
        MonitorPanelActivity panel = openPanel("nadia@mail.example", "Nadia Agency", null);
        assertEquals("Your powers: 6", SettingsTest.text(panel.getWindow().getDecorView(), R.id.monitorPowersId));
        RecyclerView list = panel.findViewById(R.id.monitorListId);
        // Three rows are the room blocks the stub backend holds at the start.
        waitFor(() -> list.getChildCount() == 3);
        // Newest first: this monitor's own live room's block.
        View first = list.getChildAt(0);
        assertEquals("Host Nadia Agency · LIVE · 2024-05-04T18:45:00.000Z",
                SettingsTest.text(first, R.id.monitorRowMetaId));

        first.findViewById(R.id.monitorRowActionId).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The row vanishing is only the app's view; the backend check confirms the block with id
        // rb3 is really gone.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Block removed", ShadowToast.getTextOfLatestToast());
        synchronized (backend.state()) {
            assertTrue(backend.state().blocks.rooms.stream().noneMatch(b -> b.id.equals("rb3")));
        }
    }
}
