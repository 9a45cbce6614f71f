/*
 * Checks the login screen against a stub backend: with the tiktokLogin feature on, the TikTok row
 * shows. The last-used badge follows the provider the backend stored for this install, unless a
 * provider was saved locally on the device, which wins. The class-wide backend is started once and
 * its state is seeded before each launch, so the screen reads it on its first load.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.calbetro.zagolive.network.LastLoginStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Job 5: the TikTok row as the config says; job 6: the last-used badge, saved here else the backend's. */
@RunWith(RobolectricTestRunner.class)
public class LoginOptionsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
        // Switched on once for the class, before any launch, so every login screen fetches its
        // config with the feature already enabled.
        backend.state().setFeature("tiktokLogin", true);
    }

    @Test
    public void tiktokRowFromConfigBadgeFromThisDeviceElseTheBackend() {
        Context app = RuntimeEnvironment.getApplication();
        // The backend entry is keyed by the device's ANDROID_ID, or by "unknown" when that setting
        // is null; the write holds the state lock, as every change to shared backend state in
        // these tests does.
        String installId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        synchronized (backend.state()) {
            backend.state().lastProvider.put(installId == null ? "unknown" : installId, "FACEBOOK");
        }
        Activity login = launch();
        // The provider arrives from the backend asynchronously, so the checks below only hold once
        // this badge has turned visible.
        waitFor(() -> login.findViewById(R.id.facebookLastUsedIcon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.continueWIthTikTokId).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.googleLastUsedIcon).getVisibility());
        // The provider fetched from the backend is also kept locally, so LastLoginStore reads it
        // back afterwards.
        assertEquals("FACEBOOK", LastLoginStore.get(app));

        // The provider saved on this device wins over the backend's.
        LastLoginStore.save(app, LastLoginStore.GOOGLE);
        Activity again = launch();
        waitFor(() -> true);
        assertEquals(View.VISIBLE, again.findViewById(R.id.googleLastUsedIcon).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.facebookLastUsedIcon).getVisibility());
    }
}
