/*
 * Robolectric test that the settings screen's privacy policy and about us rows each open the
 * in-app web page with the right title. Each page must load a path under the stub backend's base
 * URL.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.calbetro.zagolive.activity.Settings_Activity;
import com.calbetro.zagolive.activity.WebView_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Job 174: privacy policy and about us open in the in-app page at the backend's links. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Kept so the expected URLs can be built from the running backend's base URL.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void privacyAndAboutOpenTheirLinks() {
        Settings_Activity settings = SettingsTest.signedInSettings("wes@mail.example", "Wes");
        settings.findViewById(R.id.privacyPolicyId).performClick();
        assertPage("Privacy Policy", "pages/privacy");
        settings.findViewById(R.id.aboutUsId).performClick();
        assertPage("About us", "pages/about");
    }

    private static void assertPage(String title, String link) {
        WebView_Activity page = follow(WebView_Activity.class);
        assertEquals(title, ((TextView) page.findViewById(R.id.webTitleId)).getText().toString());
        WebView web = page.findViewById(R.id.webViewId);
        // The last loaded URL stays null until the page calls loadUrl, so it is polled before
        // being compared.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(backend.baseUrl() + link, shadowOf(web).getLastLoadedUrl());
    }
}
