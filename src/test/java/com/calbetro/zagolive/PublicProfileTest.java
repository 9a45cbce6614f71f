/*
 * Opens another user's public profile as a signed-in viewer. It checks the profile's fields, the
 * visit it records, copying the ID, the friend-request toggle, and the intents for chat and the
 * voice room. signedInProfileOf signs in, opens the profile through the same static open the app's
 * lists use, and waits until an ID has loaded. The test first puts the profile's owner into a
 * voice room, so the join-room control has a room to target.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Public_Profile_Activity;
import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/**
 * Job 40: another user's profile (a visit); job 30: copy their ID; job 38: send and cancel a
 * friend request there; job 43: message them; job 41: join the voice room they are in.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicProfileTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** Signs in, then opens that user's profile as the app's lists do. */
    static Public_Profile_Activity signedInProfileOf(String email, String name, String userId) {
        SignInTest.pickGoogleAccount(launch(), email, name);
        MainActivity main = follow(MainActivity.class);
        Public_Profile_Activity.open(main, userId);
        Public_Profile_Activity profile = follow(Public_Profile_Activity.class);
        View root = profile.getWindow().getDecorView();
        // Returns only once the owner's ID label has been filled in.
        waitFor(() -> ProfileTest.text(root, R.id.userIDTVId).startsWith("ID: 1"));
        return profile;
    }

    @Test
    public void showsAnotherUserAndActsOnThem() {
        synchronized (backend.state()) {
            // Done under the state's lock before the viewer signs in, so the profile loads with
            // the owner already inside room v1001.
            backend.state().voice.enter(backend.state().voice.room("v1001"), "u1001", null);
        }
        Public_Profile_Activity p = signedInProfileOf("mina@mail.example", "Mina Viewer", "u1001");
        View root = p.getWindow().getDecorView();
        assertEquals("Rafi Host", ProfileTest.text(root, R.id.userNameTVId));
        assertEquals("ID: 1001", ProfileTest.text(root, R.id.userIDTVId));
        assertEquals("Agency: Nadia Agency", ProfileTest.text(root, R.id.whoMyAgencyId));
        assertEquals("3", ProfileTest.text(root, R.id.followersCountNumber));
        assertEquals("Offline", ProfileTest.text(root, R.id.onlineStatusText));
        RecyclerView supporters = p.findViewById(R.id.topSupportersRV);
        waitFor(() -> supporters.getChildCount() == 3);
        synchronized (backend.state()) {
            // Opening the profile records a visit: the viewer's ID (u1004, as the friend checks
            // below confirm) becomes a key in the owner's visitor map.
            assertTrue(backend.state().social.visitorsOf("u1001").containsKey("u1004"));
        }

        p.findViewById(R.id.userIdCopyId).performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1001", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The same icon toggles: the first tap sends a request (state SENT from viewer to owner)
        // and the second cancels it back to NONE. Each step waits for its toast before it reads
        // the backend.
        p.findViewById(R.id.userFriendShipStatusIcon).performClick();
        waitFor(() -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SENT", backend.state().social.friendState("u1004", "u1001"));
        p.findViewById(R.id.userFriendShipStatusIcon).performClick();
        waitFor(() -> "Friend request cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("NONE", backend.state().social.friendState("u1004", "u1001"));

        // Drains earlier intents, so each nextStarted gives the one intent that its click started.
        while (nextStarted() != null) { }
        p.findViewById(R.id.chatWithMe).performClick();
        Intent chat = nextStarted();
        assertEquals(Chat_Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u1001", chat.getStringExtra("user_id"));
        // Joining targets the room entered at the top of the test, which is passed in the ROOM_ID
        // extra.
        p.findViewById(R.id.isAudioPartyJoiend).performClick();
        Intent room = nextStarted();
        assertEquals(Voice_room_Activity.class.getName(), room.getComponent().getClassName());
        assertEquals("v1001", room.getStringExtra(Voice_room_Activity.ROOM_ID));
    }
}
