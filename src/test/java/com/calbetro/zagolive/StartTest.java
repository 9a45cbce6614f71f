/*
 * Drives the app from its launcher against a stub backend and checks its login screen. One test
 * checks which sign-in rows show under the seeded config. The other taps the privacy and terms
 * rows and reads the URL that each web page loads. Before any test, the terms link is removed from
 * the backend's links, so the terms tap ends on the app's fallback constant while privacy uses a
 * path under the backend's base URL. loadedUrl waits on the WebView's shadow until a URL has been
 * loaded.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.activity.WebView_Activity;
import com.calbetro.zagolive.utils.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** The app starts to its login screen; the policy pages open from it (job 7). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
        // Removed once for the whole class, before either test runs; the terms assertion in the
        // second test relies on this key being absent.
        backend.state().links.remove("terms_condition");
    }

    @Test
    public void startsOnLoginWithTheProvidersTheConfigOffers() {
        Activity login = launch();
        assertTrue(login instanceof Login_Activity);
        // Seed config: Facebook on, TikTok off.
        waitFor(() -> login.findViewById(R.id.continueWIthTikTokId).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.continueWithFacebookId).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.continueWithGoogleId).getVisibility());
    }

    @Test
    public void policyPagesOpenTheBackendsLinkOrTheBuiltInOne() {
        Activity login = launch();
        login.findViewById(R.id.privacyPolicyID).performClick();
        // The page for privacy must load the backend's base URL with pages/privacy appended; the
        // same login activity is tapped again afterwards.
        assertEquals(backend.baseUrl() + "pages/privacy", loadedUrl(follow(WebView_Activity.class)));

        // The backend has no terms link: the code's own fallback opens.
        login.findViewById(R.id.termsConditionID).performClick();
        assertEquals(Constants.FALLBACK_TERMS_CONDITION, loadedUrl(follow(WebView_Activity.class)));
    }

    private static String loadedUrl(WebView_Activity page) {
        WebView web = page.findViewById(R.id.webViewId);
        // The last loaded URL stays null until the page has loaded something, so the read waits
        // for it instead of taking it right after the page opens.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }
}
