package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.people.PeopleActions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.SocialArea;

/**
 * Friend states move NONE → SENT (with a follow) → NONE on cancel; a request to someone who asked
 * first makes friends; unfriending drops the follow too; a stale state is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendStateTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    private static ApiModels.Person karim;

    private static void friend(MainActivity main, String toast) {
        ShadowToast.reset();
        PeopleActions.friend(main, karim, null);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void friendStateTransitions() {
        SignInTest.pickGoogleAccount(launch(), "mina@mail.example", "Mina Viewer");
        MainActivity main = follow(MainActivity.class);
        SocialArea social = backend.state().social;
        karim = new ApiModels.Person();
        karim.id = "u1003";
        karim.friendState = "NONE";

        friend(main, "Friend request sent");
        assertEquals("SENT", karim.friendState);
        assertTrue(karim.isFollowing && SocialArea.has(social.follows, "u1004", "u1003"));
        friend(main, "Friend removed");
        assertEquals("NONE", social.friendState("u1004", "u1003"));

        // Karim asks meanwhile: Mina's request (her row still says NONE) makes them friends.
        synchronized (backend.state()) {
            social.requests.add(new SocialArea.Edge("u1003", "u1004", System.currentTimeMillis()));
        }
        friend(main, "Friend request sent");
        assertEquals("FRIENDS", karim.friendState);

        // A stale "received" row can't decline a friend.
        karim.friendState = "RECEIVED";
        ShadowToast.reset();
        PeopleActions.decline(main, karim, null);
        waitFor(() -> "Could not update friendship".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("FRIENDS", social.friendState("u1004", "u1003"));

        // Unfriending asks first, then drops the follow as well.
        karim.friendState = "FRIENDS";
        PeopleActions.friend(main, karim, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkId).performClick();
        waitFor(() -> !SocialArea.has(social.follows, "u1004", "u1003"));
        assertEquals("NONE", social.friendState("u1004", "u1003"));
    }
}
