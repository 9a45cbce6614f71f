package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.calbetro.zagolive.activity.DeepLinkActivity;
import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.network.TokenStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 12: a shared link opens its room over home (?vr= wins over ?ls=); signed out, it goes to
 * login and the link is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void aLinkOpensItsRoomOverHomeAndVoiceWins() {
        HomeFeedTest.signIn("eli@mail.example", "Eli");
        while (nextStarted() != null) ; // what home started (its permission prompt)
        // Started together, newest first: the room, then home under it.
        open("https://share.site.example/?ls=r-2");
        assertEquals("r-2", assertStarted(LiveStreaming.class).getStringExtra("room_id"));
        assertStarted(MainActivity.class);

        open("https://share.site.example/?ls=r-2&vr=r-1");
        assertEquals("r-1", assertStarted(Voice_room_Activity.class).getStringExtra("ROOM_ID"));
        assertStarted(MainActivity.class);

        open("https://share.site.example/");
        assertStarted(MainActivity.class);
        assertNull(nextStarted());
    }

    @Test
    public void signedOutItGoesToLoginWithoutTheRoom() {
        TokenStore.get(RuntimeEnvironment.getApplication()).clear();
        open("https://share.site.example/?vr=r-1");
        assertStarted(Login_Activity.class);
        assertNull(nextStarted());
    }

    /** Opens the link as a browser would: VIEW on the app's link filter. */
    static void open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name;
        assertEquals(DeepLinkActivity.class.getName(), target);
        assertTrue(start(view.setClassName(RuntimeEnvironment.getApplication(), target)).isFinishing());
    }

    static Intent assertStarted(Class<?> type) {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
