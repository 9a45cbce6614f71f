/*
 * Drives the people screens opened from the me tab's friend, follower and visitor boxes against
 * the shared test backend, and checks both the row action labels and the backend's social state.
 * box opens a screen and waits for rows, row finds an attached row by its name text, and action
 * reads that row's button label. The one test chains these in order and reuses the same me view
 * for each box.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.PeopleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.SocialArea;

/**
 * Job 36: my friends, followers and visitors from the me tab's boxes; job 37: accept a friend
 * request; job 38: unfriend; job 39: follow and unfollow from a list.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * Started once for the class; its state is read to confirm that each tap reached the backend.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** The people screen one of the me tab's boxes opens, once it has rows. */
    static PeopleActivity box(View me, int id) {
        me.findViewById(id).performClick();
        PeopleActivity people = follow(PeopleActivity.class);
        RecyclerView list = people.findViewById(R.id.peopleListId);
        // Rows load asynchronously, so callers get a screen whose list already has at least one
        // attached child; an empty list never satisfies this wait.
        waitFor(() -> list.getChildCount() > 0);
        return people;
    }

    /** The row of that name. */
    static View row(PeopleActivity people, String name) {
        RecyclerView list = people.findViewById(R.id.peopleListId);
        // Scans only the children currently attached to the RecyclerView, so a row scrolled off
        // the screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(ProfileTest.text(list.getChildAt(i), R.id.rowNameId))) return list.getChildAt(i);
        }
        // A missing name fails the test here instead of returning null, so callers can chain
        // findViewById on the result.
        throw new AssertionError("no row " + name);
    }

    /**
     * Label of the named row's action button, such as Accept, Follow or Unfollow.
     */
    static String action(PeopleActivity people, String name) {
        return ProfileTest.text(row(people, name), R.id.rowActionId);
    }

    @Test
    public void listsAnswerRequestsFollowAndUnfriend() {
        View me = ProfileTest.signedInProfile("rafi@mail.example", "Rafi Host");
        PeopleActivity friends = box(me, R.id.profileFriendsBoxId);
        assertEquals("Friends", action(friends, "Nadia Agency"));
        // The requests link opens a second people screen, where exactly one pending request is
        // expected.
        friends.findViewById(R.id.peopleRequestsLinkId).performClick();
        PeopleActivity requests = follow(PeopleActivity.class);
        waitFor(() -> ((RecyclerView) requests.findViewById(R.id.peopleListId)).getChildCount() == 1);
        assertEquals("Accept", action(requests, "Karim Seller"));
        row(requests, "Karim Seller").findViewById(R.id.rowActionId).performClick();
        waitFor(() -> "You are now friends".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting the only request leaves the list with no rows, so the empty-state view shows.
        assertEquals(View.VISIBLE, requests.findViewById(R.id.peopleEmptyId).getVisibility());
        SocialArea social = backend.state().social;
        assertEquals("FRIENDS", social.friendState("u1001", "u1003"));

        PeopleActivity followers = box(me, R.id.profileFollowersBoxId);
        assertEquals("Follow", action(followers, "Mina Viewer"));
        // Following back flips the label to Unfollow; unfollowing goes through a confirm dialog
        // and flips it back.
        row(followers, "Mina Viewer").findViewById(R.id.rowActionId).performClick();
        waitFor(() -> "Unfollow".equals(action(followers, "Mina Viewer")));
        row(followers, "Mina Viewer").findViewById(R.id.rowActionId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkId).performClick();
        waitFor(() -> "Follow".equals(action(followers, "Mina Viewer")));

        // Tapping the friend's row also asks for confirmation; afterwards the label reads Follow
        // and the backend has dropped the friendship and both follows checked below.
        row(followers, "Nadia Agency").findViewById(R.id.rowActionId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkId).performClick();
        waitFor(() -> "Follow".equals(action(followers, "Nadia Agency")));
        // The reads run while holding the state object's monitor, so they see one snapshot
        // whenever backend writes lock the same object.
        synchronized (backend.state()) {
            assertEquals("NONE", social.friendState("u1001", "u1002"));
            assertFalse(SocialArea.has(social.follows, "u1001", "u1002"));
            assertFalse(SocialArea.has(social.follows, "u1001", "u1004"));
        }

        PeopleActivity visitors = box(me, R.id.profileVisitorBoxId);
        assertEquals(View.VISIBLE, row(visitors, "Mina Viewer").findViewById(R.id.rowVisitedId).getVisibility());
        // Passes only if the other visitor's row exists, since row throws otherwise.
        row(visitors, "Karim Seller");
    }
}
