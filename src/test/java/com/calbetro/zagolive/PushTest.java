/*
 * Checks that PushRegistrar.sync registers this device's messaging token with the backend for the
 * signed-in user and subscribes to the official topic. The user's stored tokens are cleared first,
 * so the token found afterwards must come from this sync.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.PushRegistrar;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.backend.State;

/** Job 13 (registration): sync sends this device's push token to the backend and joins the official topic. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void syncSendsThePushTokenAndSubscribesToTheTopic() {
        Context app = RuntimeEnvironment.getApplication();
        SignInTest.pickGoogleAccount(launch(), "omar@mail.example", "Omar");
        follow(MainActivity.class);
        State.User omar = backend.state().userByEmail("omar@mail.example");
        // Cleared under the state's lock, so a token registered during sign-in cannot satisfy the
        // wait below.
        synchronized (backend.state()) { omar.fcmTokens.clear(); }

        PushRegistrar.sync(app);
        // The token the messaging library reports for this device; the backend keeps tokens as map
        // values, so only values are searched.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Sync reaches the backend asynchronously, so the test waits for the token to appear.
        waitFor(() -> backend.state().user(omar.id).fcmTokens.containsValue(token));
        assertTrue(FirebaseMessaging.getInstance().isSubscribed(PushRegistrar.OFFICIAL_TOPIC));
    }
}
