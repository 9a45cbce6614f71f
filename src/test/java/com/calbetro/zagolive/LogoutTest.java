/*
 * Drives logout through the real screens and checks the stub backend's session table. Both the
 * Settings logout button and the Profile logout, which acts only after its dialog is confirmed,
 * leave the user with no sessions and land on the login screen. One test also shows that signing
 * in again reuses the existing user record, and another that the cached monitor powers are cleared
 * on logout. Each test signs in through the shared helpers first, since logout needs a live
 * session to end.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Settings_Activity;
import com.calbetro.zagolive.network.TokenStore;
import com.calbetro.zagolive.utils.MonitorPowers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 14: logout from Settings or from Profile (after its confirmation) ends the backend session;
 * signing in again finds the same user.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void settingsLogoutEndsTheSessionAndTheNextSignInFindsTheSameUser() {
        SignInTest.pickGoogleAccount(launch(), "tara@mail.example", "Tara");
        follow(MainActivity.class);
        State.User tara = backend.state().userByEmail("tara@mail.example");
        // Counted before logout so the second sign-in can be shown to add no new user.
        int users = backend.state().users.size();

        Settings_Activity settings = (Settings_Activity) start(
                new Intent(RuntimeEnvironment.getApplication(), Settings_Activity.class));
        // Settings is started directly; the click must both end the session on the backend and
        // hand over to Login_Activity.
        settings.findViewById(R.id.logOutId).performClick();
        follow(Login_Activity.class);
        assertTrue(backend.state().sessionsOf(tara.id).isEmpty());
        assertTrue(settings.isFinishing());

        SignInTest.pickGoogleAccount(launch(), "tara@mail.example", "Tara");
        follow(MainActivity.class);
        // The welcome-back toast and a loginCount of 2 (one sign-in before logout, one after) show
        // the backend matched the existing account instead of creating one.
        assertEquals("Welcome back, Tara", ShadowToast.getTextOfLatestToast());
        assertEquals(users, backend.state().users.size());
        assertEquals(2, tara.loginCount);
    }

    @Test
    public void logoutForgetsTheMonitorPowers() {
        MainActivity main = HomeFeedTest.signIn("nadia@mail.example", "Nadia Agency");
        // Powers load asynchronously, so the test waits for the monitor flag to be set; without
        // this the final assertFalse would pass even if logout cleared nothing.
        MonitorPowers.ensureLoaded(main, null);
        waitFor(MonitorPowers::isMonitor);

        Settings_Activity settings = (Settings_Activity) start(
                new Intent(RuntimeEnvironment.getApplication(), Settings_Activity.class));
        settings.findViewById(R.id.logOutId).performClick();
        follow(Login_Activity.class);
        assertFalse(MonitorPowers.isMonitor());
    }

    @Test
    public void profileLogoutAsksFirstThenEndsTheSession() {
        // Starts with no stored token, so the only session checked is the one this profile sign-in
        // creates.
        TokenStore.get(RuntimeEnvironment.getApplication()).clear();
        View me = ProfileTest.signedInProfile("omar@mail.example", "Omar");
        State.User omar = backend.state().userByEmail("omar@mail.example");
        me.findViewById(R.id.logoutId).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling the confirmation must leave the session in place.
        confirm.findViewById(R.id.btnCancel).performClick();
        assertFalse(backend.state().sessionsOf(omar.id).isEmpty());
        me.findViewById(R.id.logoutId).performClick();
        // The dialog is looked up again because the second click opened a new one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLogoutConfirm).performClick();
        follow(Login_Activity.class);
        assertTrue(backend.state().sessionsOf(omar.id).isEmpty());
    }
}
