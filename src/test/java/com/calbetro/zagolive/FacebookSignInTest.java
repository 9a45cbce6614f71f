/*
 * Walks three Facebook sign-ins through the login screen against the backend: a new account, then
 * a collision with an email first registered through Google, then a repeat sign-in after linking.
 * Activity results are answered by hand through Robolectric's ShadowActivity, using the resultFor
 * helpers on LoginManager and GoogleSignIn. signOut between steps ends the session, so each launch
 * starts again from login.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.AuthRepository;
import com.facebook.login.LoginManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.State;

/** Job 3: Facebook sign-in; job 4: a Facebook email that a Google account holds is linked to it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void facebookSignsInAndLinksToTheGoogleAccountOfItsEmail() {
        // An email the backend has not seen creates a new account whose provider is FACEBOOK.
        pickFacebookAccount(launch(), "fb-1", "Ola", "ola@mail.example");
        follow(MainActivity.class);
        assertEquals("FACEBOOK", backend.state().userByEmail("ola@mail.example").provider);
        signOut();

        SignInTest.pickGoogleAccount(launch(), "kim@mail.example", "Kim");
        follow(MainActivity.class);
        // Keeps the Google-created user so later checks can prove it is the same object.
        State.User kim = backend.state().userByEmail("kim@mail.example");
        signOut();

        // Collision: the dialog names the email; confirming signs in with Google as it, then links.
        Activity login = launch();
        // Same email, different Facebook id, so the app asks to link instead of signing in.
        pickFacebookAccount(login, "fb-2", "Kim F", "kim@mail.example");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("kim@mail.example", ((TextView) dialog.findViewById(R.id.linkEmailId)).getText().toString());
        dialog.findViewById(R.id.btnLinkConfirm).performClick();
        // Confirming starts the Google picker for a result; the test waits for it and answers as
        // that email.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
                com.google.android.gms.auth.api.signin.GoogleSignIn.resultFor(picker, "kim@mail.example", "Kim"));
        follow(MainActivity.class);
        signOut();

        // Linked: Facebook now signs straight in to Kim's one account.
        pickFacebookAccount(launch(), "fb-2", "Kim F", "kim@mail.example");
        follow(MainActivity.class);
        // assertSame proves no second user was made. The count of 3 is the first Google sign-in,
        // the Google sign-in that links, and this Facebook one.
        assertSame(kim, backend.state().userByEmail("kim@mail.example"));
        assertEquals("FACEBOOK", kim.provider);
        assertEquals(3, kim.loginCount);
    }

    /** Taps the Facebook row and answers the login dialog as the device would. */
    static void pickFacebookAccount(Activity login, String userId, String name, String email) {
        // The click starts the Facebook login screen for a result. That request is taken from the
        // shadow and answered with the given account.
        login.findViewById(R.id.continueWithFacebookId).performClick();
        ShadowActivity shadow = shadowOf(login);
        Intent dialog = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(dialog, Activity.RESULT_OK, LoginManager.resultFor(userId, name, email));
    }

    /** Ends the session as the app does on logout. */
    static void signOut() {
        boolean[] done = new boolean[1];
        // logout finishes asynchronously, and its callback sets the flag that the wait polls.
        new AuthRepository(org.robolectric.RuntimeEnvironment.getApplication()).logout(() -> done[0] = true);
        waitFor(() -> done[0]);
    }
}
