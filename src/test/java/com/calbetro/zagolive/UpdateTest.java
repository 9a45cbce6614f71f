/*
 * Starts the backend with its update section marked available and launches the app, which must
 * show the block screen with a visible "later" button. Tapping "later" leads on to login. The test
 * then marks the update required, advances the main looper past the config's age limit and
 * launches again. This time "later" must be gone, and the main button must start a VIEW intent for
 * the backend's download page.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calbetro.zagolive.activity.App_Block_Activity;
import com.calbetro.zagolive.activity.Login_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.backend.Backend;

/** Job 9: an optional update can wait; once it is required it blocks and opens the store link. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static Backend backend;

    @BeforeClass
    public static void startWithAnOptionalUpdate() throws Exception {
        backend = backend();
        // The flag is set before the first launch, so the very first config fetch already reports
        // an optional update.
        backend.state().section("update").addProperty("available", true);
    }

    @Test
    public void optionalUpdateWaitsRequiredUpdateOpensTheStore() {
        launch();
        App_Block_Activity notice = follow(App_Block_Activity.class);
        assertEquals(View.VISIBLE, notice.findViewById(R.id.blockLaterId).getVisibility());
        notice.findViewById(R.id.blockLaterId).performClick();
        follow(Login_Activity.class);

        // The update becomes required; the login screen fetches the config again once it is 30 s old.
        backend.state().section("update").addProperty("required", true);
        // Idling 31 s rather than 30 keeps the config's age clear of the boundary, so the refetch
        // cannot depend on how the age check treats exactly 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        launch();
        App_Block_Activity block = follow(App_Block_Activity.class);
        // Only "available" was set before; with "required" now also set, GONE shows the user can
        // no longer postpone.
        assertEquals(View.GONE, block.findViewById(R.id.blockLaterId).getVisibility());
        block.findViewById(R.id.blockButtonId).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(backend.baseUrl() + "pages/download", store.getDataString());
    }
}
