package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.MonitorBlocksTest.confirm;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MonitorPanelActivity;
import com.calbetro.zagolive.network.model.ApiModels;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** The backend checks each action against the monitor's own powers, whatever the panel offers. */
@RunWith(RobolectricTestRunner.class)
public class MonitorGateTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void removeAndBanNeedTheirPowers() {
        // This monitor may only unban; the panel is opened with every power. Refusals toast the
        // app's own error, since it reads no message from an error body.
        ApiModels.MonitorInfo all = new ApiModels.MonitorInfo();
        all.canKickBlock = all.canBan = all.canUnban = true;
        MonitorPanelActivity panel = MonitorBlocksTest.openPanel("karim@mail.example", "Karim Seller", all);
        RecyclerView list = panel.findViewById(R.id.monitorListId);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.monitorRowActionId).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        MonitorBanTest.details(panel, "mina");
        confirm(DialogInterface.BUTTON_POSITIVE);
        MonitorBanTest.ban("No reason");
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (backend.state()) {
            assertEquals(3, backend.state().blocks.rooms.size());
            assertEquals("ACTIVE", backend.state().user("u1004").status);
        }
    }
}
