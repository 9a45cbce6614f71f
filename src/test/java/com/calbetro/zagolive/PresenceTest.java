/*
 * Checks the signed-in app's heartbeat against the backend's lastActiveAt and moves the main
 * looper's clock by hand. After a sign-in the test starts MainActivity from the intent that the
 * login screen started. Before each simulated minute it resets the user's lastActiveAt to zero and
 * expects it to turn positive. Once the activity is paused and stopped, three simulated minutes
 * must leave it at zero.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.backend.Backend;
import stubs.backend.State;

/** Job 179: a heartbeat every 60 s while the app is visible, none once it is not. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void heartbeatsWhileVisibleOnly() throws Exception {
        ActivityController<Login_Activity> login = Robolectric.buildActivity(Login_Activity.class).setup();
        SignInTest.pickGoogleAccount(login.get(), "noor@mail.example", "Noor");
        // One-element array, so the lambda can hand the started intent back out.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        // The login screen is torn down before Main is built from its intent, which leaves Main as
        // the only live activity.
        login.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        State.User noor = backend.state().userByEmail("noor@mail.example");

        for (int minute = 0; minute < 2; minute++) {
            // Zeroing under the state's lock means any positive value seen next comes from a
            // heartbeat sent in this minute.
            synchronized (backend.state()) { noor.lastActiveAt = 0; }
            // Sixty seconds of looper time is one heartbeat period; the wait below then gives the
            // request time to reach the backend.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            waitFor(() -> backend.state().user(noor.id).lastActiveAt > 0);
        }

        main.pause().stop();
        synchronized (backend.state()) { noor.lastActiveAt = 0; }
        // Three periods pass with the app stopped; the short real sleep lets any request already
        // in flight land before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Thread.sleep(300);
        assertEquals(0, backend.state().user(noor.id).lastActiveAt);
    }
}
