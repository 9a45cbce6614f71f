package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 2: Google sign-in makes the user on the backend and opens Main; job 1: signed in, the launcher
 * goes straight on to Main. (Signing in again finds the same user: LogoutTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void googleSignInMakesTheUserThenTheLauncherGoesStraightToMain() {
        Login_Activity login = (Login_Activity) launch();
        pickGoogleAccount(login, "lina@mail.example", "Lina");
        follow(MainActivity.class);
        assertEquals("Welcome, Lina", ShadowToast.getTextOfLatestToast());
        State.User lina = backend.state().userByEmail("lina@mail.example");
        assertEquals("Lina", lina.name);
        assertEquals("GOOGLE", lina.provider);
        assertEquals(1, backend.state().sessionsOf(lina.id).size());

        // Job 1: signed in, the launcher goes straight on to Main.
        Activity again = launch();
        assertTrue(again.isFinishing());
        follow(MainActivity.class);
    }

    /** Taps the Google row and answers the account picker as the device would. */
    static void pickGoogleAccount(Activity login, String email, String name) {
        login.findViewById(R.id.continueWithGoogleId).performClick();
        ShadowActivity shadow = shadowOf(login);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, GoogleSignIn.resultFor(picker, email, name));
    }
}
