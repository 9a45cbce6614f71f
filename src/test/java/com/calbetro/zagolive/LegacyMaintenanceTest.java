/*
 * Checks the maintenance switch that is read from settings. A value of "1" with a message opens
 * the maintenance screen showing that message. A later push carrying "0" asks that screen to
 * finish and clears the manager's active flag. Both calls go through the same getInstance()
 * object, so they act on shared state.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.widget.TextView;

import com.calbetro.zagolive.activity.Maintenance_Activity;
import com.calbetro.zagolive.utils.MaintenanceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 180: the legacy maintenance switch shows its screen with the message and closes it when it ends. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMaintenanceTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void switchOnShowsTheScreenSwitchOffDismissesIt() {
        launch();
        Context app = RuntimeEnvironment.getApplication();
        MaintenanceManager.getInstance().checkFromSettings(app, "1", "Back at noon");
        // Picks up the screen that the manager started, so the message can be read from it.
        Maintenance_Activity screen = follow(Maintenance_Activity.class);
        assertEquals("Back at noon", ((TextView) screen.findViewById(R.id.maintenanceMessageId)).getText().toString());

        // The push that ends it closes the screen.
        MaintenanceManager.getInstance().handleFCMMessage(app, "0", null);
        // The screen is only asked to finish, and no further lifecycle is driven here, so
        // isFinishing is what can be checked.
        assertTrue(screen.isFinishing());
        assertFalse(MaintenanceManager.getInstance().isMaintenanceActive());
    }
}
