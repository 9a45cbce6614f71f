package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.TokenStore;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 11: an expired access token is refreshed once and the call goes through; job 10: a refused
 * refresh or a disabled account ends the session and returns to login.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void expiredTokenIsRefreshedOnceThenTheSessionEndsWhenRefused() {
        Context app = RuntimeEnvironment.getApplication();
        TokenStore tokens = TokenStore.get(app);
        SignInTest.pickGoogleAccount(launch(), "ravi@mail.example", "Ravi");
        follow(MainActivity.class);
        State st = backend.state();
        State.User ravi = st.userByEmail("ravi@mail.example");

        String old = tokens.accessToken();
        st.expireAccessTokens();
        assertEquals("Ravi", loadProfile(app)[0]);
        assertNotEquals(old, tokens.accessToken());
        assertEquals(tokens.refreshToken(), st.sessionsOf(ravi.id).get(0).refreshToken);

        // A refreshed token that fails again is not refreshed again: the call fails, the session stays.
        st.accessTtlMs = 0;
        st.expireAccessTokens();
        assertEquals("Token expired", loadProfile(app)[1]);
        assertTrue(tokens.isLoggedIn());

        // The refresh is refused: signed out, back to login.
        st.endSession(st.sessionsOf(ravi.id).get(0));
        loadProfile(app);
        follow(Login_Activity.class);
        assertFalse(tokens.isLoggedIn());

        // A disabled account (403 ACCOUNT_DISABLED) likewise.
        st.accessTtlMs = 60_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SignInTest.pickGoogleAccount(launch(), "ravi@mail.example", "Ravi");
        follow(MainActivity.class);
        ravi.status = "DISABLED";
        loadProfile(app);
        follow(Login_Activity.class);
        assertFalse(tokens.isLoggedIn());
    }

    /** The own profile through UserRepository: {name, null} or {null, error message}. */
    private static String[] loadProfile(Context app) {
        String[] out = new String[2];
        new UserRepository(app).loadMyProfile(false, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) { out[0] = me.profile.name; }
            @Override public void onError(String message) { out[1] = message; }
        });
        waitFor(() -> out[0] != null || out[1] != null);
        return out;
    }
}
