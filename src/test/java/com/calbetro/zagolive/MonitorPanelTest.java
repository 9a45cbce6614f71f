/*
 * Opens the monitor panel from the launched app with hand-built power sets to check its gating.
 * With no power it finishes at once; with only the kick-and-block power it stays open but hides
 * the users tab; with the ban power the users tab shows. The from field holds the activity the
 * panel is opened from.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.calbetro.zagolive.activity.MonitorPanelActivity;
import com.calbetro.zagolive.network.model.ApiModels;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 177: the monitor panel opens only with a power, and its users tab only with ban or unban. */
@RunWith(RobolectricTestRunner.class)
public class MonitorPanelTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started only so the launched app has a backend to talk to; this test never reads the
        // backend's state.
        backend();
    }

    private Activity from;

    private MonitorPanelActivity open(ApiModels.MonitorInfo powers) {
        MonitorPanelActivity.open(from, powers);
        return follow(MonitorPanelActivity.class);
    }

    @Test
    public void powersGateThePanelAndItsTabs() {
        from = launch();
        // A MonitorInfo with no flag set grants no power, so the panel closes itself.
        assertTrue(open(new ApiModels.MonitorInfo()).isFinishing());

        ApiModels.MonitorInfo kick = new ApiModels.MonitorInfo();
        kick.canKickBlock = true;
        MonitorPanelActivity blocksOnly = open(kick);
        assertFalse(blocksOnly.isFinishing());
        assertEquals(View.GONE, blocksOnly.findViewById(R.id.monitorTabUsersId).getVisibility());

        ApiModels.MonitorInfo ban = new ApiModels.MonitorInfo();
        ban.canBan = true;
        assertEquals(View.VISIBLE, open(ban).findViewById(R.id.monitorTabUsersId).getVisibility());
    }
}
