/*
 * Exercises MainActivity as the app's shell: the tab chosen by openTab and by a push
 * notification's intent, the unread-chat badge fed from the stub backend, and the Go-Live tray
 * opened from the centre button. openTab does not switch tabs on its own. The tests take the
 * MainActivity intent it started, found by nextMain, and deliver it to the running instance
 * through newIntent. The tab helper looks fragments up by tag, so the visibility checks depend on
 * each tab being tagged by its name.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.HomeFeedTest.shown;
import static com.calbetro.zagolive.HomeFeedTest.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.activity.Go_Live_Activity;
import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.PhmMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import stubs.backend.Backend;

/**
 * The main shell: openTab and a push's intent pick the shown tab (13), the chat badge (53) and the
 * Go-Live tray from the centre button (28).
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void openTabAndAPushPickTheShownTab() {
        signIn("bo@mail.example", "Bo");
        // A controller is built here, rather than using the activity from signIn, so later intents
        // can be delivered to this same instance with newIntent.
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = shell.get();
        assertTrue(tab(main, "home").isVisible());

        // openTab only starts an intent; delivering it through newIntent is what switches the tab.
        // The int is carried into the tab, as the last step shows: openTab(main, "home", 4) leaves
        // the home pager on item 4.
        MainActivity.openTab(main, "chat", 0);
        shell.newIntent(nextMain());
        assertTrue(tab(main, "chat").isVisible());
        assertTrue(tab(main, "home").isHidden());

        // A push opens the shell as it is (CLEAR_TOP | SINGLE_TOP, no tab).
        Robolectric.setupService(PhmMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of(), "Gift", "Rafi sent you a rose"));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the content PendingIntent of the first posted notification into the Intent it
        // would fire.
        Intent push = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, push.getFlags());
        // The push carries no tab, so the shell keeps showing chat.
        shell.newIntent(push);
        assertTrue(tab(main, "chat").isVisible());

        MainActivity.openTab(main, "home", 4);
        shell.newIntent(nextMain());
        assertTrue(tab(main, "home").isVisible());
        // The pager moves only after the tab switch, so its position is polled.
        waitFor(() -> ((ViewPager2) shown(main, R.id.homeViewPagerId)).getCurrentItem() == 4);
    }

    @Test
    public void theChatBadgeCountsUnreadMessages() {
        synchronized (backend.state()) {
            // Two messages are posted before sign-in with no readAt, so the first unread count the
            // shell fetches is 2.
            backend.state().chat.post("u1001", "u1004", "TEXT", "Hi", null, 1L);
            backend.state().chat.post("u1001", "u1004", "TEXT", "Still there?", null, 2L);
        }
        MainActivity main = signIn("mina@mail.example", "Mina Viewer");
        TextView badge = main.findViewById(R.id.chatBadgeId);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText()));
        synchronized (backend.state()) {
            // Marking the messages read on the backend does not reach the app by itself;
            // refreshUnread triggers the fetch that hides the badge.
            backend.state().chat.between("u1001", "u1004", false).messages.forEach(m -> m.readAt = 3L);
        }
        main.refreshUnread();
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void theCentreButtonOpensTheGoLiveTray() {
        // Granted up front so opening the tray does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = signIn("cai@mail.example", "Cai");
        main.findViewById(R.id.GoLiveId).performClick();
        Go_Live_Activity tray = follow(Go_Live_Activity.class);
        // No camera here: the tray's own path hides the preview.
        waitFor(() -> tray.findViewById(R.id.cameraPreviewId).getVisibility() == View.GONE);
        tray.findViewById(R.id.audioLiveId).performClick();
        // Choosing audio or video relabels the start button.
        assertEquals("Start audio party", SettingsTest.text(tray.getWindow().getDecorView(), R.id.goLiveTextId));
        tray.findViewById(R.id.videoLiveId).performClick();
        assertEquals("Start video live", SettingsTest.text(tray.getWindow().getDecorView(), R.id.goLiveTextId));
        tray.findViewById(R.id.GoLiveId).performClick();
        // No profile is loaded yet, so the room takes the default name.
        assertEquals("Zago Room", HomeFeedTest.started(LiveStreaming.class).getStringExtra("room_name"));
        assertTrue(tray.isFinishing());
    }

    /**
     * Yields null for a tab that was never added, since findFragmentByTag returns null for an
     * unknown tag.
     */
    static androidx.fragment.app.Fragment tab(MainActivity main, String name) {
        return main.getSupportFragmentManager().findFragmentByTag(name);
    }

    /** The next MainActivity intent the app started. */
    static Intent nextMain() {
        Intent next;
        // Each call to nextStarted takes one started intent off the queue, so intents for other
        // activities ahead of the MainActivity one are dropped; if the queue runs empty first, the
        // helper throws.
        while ((next = nextStarted()) != null) {
            if (MainActivity.class.getName().equals(next.getComponent().getClassName())) return next;
        }
        throw new AssertionError("MainActivity not started");
    }
}
