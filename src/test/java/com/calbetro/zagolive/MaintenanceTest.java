/*
 * Starts the app while the stub backend reports maintenance and follows the block screen through
 * it. The screen shows the backend's message, and a retry during maintenance keeps the screen open
 * with a notice. A retry after maintenance is switched off moves on to login and finishes the
 * block screen.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.calbetro.zagolive.activity.App_Block_Activity;
import com.calbetro.zagolive.activity.Login_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** Job 8: the app starts into maintenance, waits it out, then retries back to login. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    private static Backend backend;

    @BeforeClass
    public static void startInMaintenance() throws Exception {
        backend = backend();
        // Set before launch, so the very first config the app loads already has maintenance on.
        backend.state().setMaintenance(true, "Back at noon");
    }

    @Test
    public void blockScreenUntilMaintenanceEndsThenLogin() {
        launch();
        App_Block_Activity block = follow(App_Block_Activity.class);
        assertEquals("Back at noon", ((TextView) block.findViewById(R.id.blockMessageId)).getText().toString());

        // Still under maintenance: the screen stays and says so.
        block.findViewById(R.id.blockButtonId).performClick();
        // The retry's answer comes back asynchronously, so the test waits for any toast before
        // comparing its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(block.getString(R.string.still_under_maintenance), ShadowToast.getTextOfLatestToast());
        assertFalse(block.isFinishing());

        // Changed on the backend only; the app sees it on the next button press.
        backend.state().setMaintenance(false, "");
        block.findViewById(R.id.blockButtonId).performClick();
        follow(Login_Activity.class);
        assertTrue(block.isFinishing());
    }
}
