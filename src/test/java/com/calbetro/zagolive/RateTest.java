/*
 * Taps the settings screen's rate row three times under changing device conditions and checks the
 * fallback order. First the store app's market URI is started, then the store's web URL, and
 * finally a toast says no store was found.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.calbetro.zagolive.activity.Settings_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 173: rate opens the store app's listing, else the store's web page, else says there is no store. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void storeAppThenWebPageThenNoStore() {
        Settings_Activity settings = SettingsTest.signedInSettings("rita@mail.example", "Rita");
        settings.findViewById(R.id.reviewUsId).performClick();
        // Robolectric does not yet check whether an activity resolves, so the market URI starts as
        // is.
        assertEquals("market://details?id=com.calbetro.zagolive", nextStarted().getDataString());

        // No store app on the device, only a browser.
        String web = "https://play.google.com/store/apps/details?id=com.calbetro.zagolive";
        // From here, starting an intent that no activity resolves throws, so the market URI fails
        // and the app falls back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        // Registers a browser for exactly this web URL, so only the fallback intent can start.
        shadowOf(settings.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        settings.findViewById(R.id.reviewUsId).performClick();
        assertEquals(web, nextStarted().getDataString());

        // With the browser removed, neither intent resolves, and the app shows a toast instead of
        // starting anything.
        shadowOf(settings.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "browser.example");
        settings.findViewById(R.id.reviewUsId).performClick();
        assertEquals("Play Store not found", ShadowToast.getTextOfLatestToast());
    }
}
