/*
 * Drives the settings screen's update check twice against the in-process backend. The first click
 * runs against the default update section and expects the "Up to date" confirm dialog. The test
 * then raises the published version in the backend state and clicks again, expecting "Update
 * available". That dialog's OK button must start a VIEW intent for the backend's download page.
 * The backend is started once for the class and kept in a static field, so the test can change its
 * state between the two clicks.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calbetro.zagolive.activity.Settings_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Job 172: Settings asks the backend for the published version; a newer one offers the store link. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void upToDateThenANewerVersionOpensTheLatestAppLink() {
        Settings_Activity settings = SettingsTest.signedInSettings("uma@mail.example", "Uma");
        settings.findViewById(R.id.checkUpdateId).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog current = ShadowDialog.getLatestDialog();
        assertEquals("Up to date", title(current));

        // Both properties are written while holding the state's monitor, the same lock the other
        // tests hold whenever they change backend state.
        synchronized (backend.state()) {
            backend.state().section("update").addProperty("latestVersion", 7);
            backend.state().section("update").addProperty("latestVersionName", "2.0");
        }
        settings.findViewById(R.id.checkUpdateId).performClick();
        // The wait compares against the first dialog rather than checking for non-null, because
        // the first dialog stays the latest one until the second check has answered.
        waitFor(() -> ShadowDialog.getLatestDialog() != current);
        Dialog newer = ShadowDialog.getLatestDialog();
        assertEquals("Update available", title(newer));
        newer.findViewById(R.id.confirmOkId).performClick();
        Intent[] store = new Intent[1];
        // nextStarted() can return null or an unrelated intent before the VIEW one arrives, so the
        // loop keeps polling. The one-element array carries the match out of the lambda, since a
        // lambda can only capture effectively final locals.
        waitFor(() -> (store[0] = nextStarted()) != null && Intent.ACTION_VIEW.equals(store[0].getAction()));
        assertEquals(backend.baseUrl() + "pages/download", store[0].getDataString());
    }

    /**
     * Both outcomes use the same confirm layout, so one title lookup serves both assertions.
     */
    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.confirmTitleId)).getText().toString();
    }
}
