/*
 * Feeds hand-built RemoteMessages straight into PhmMessagingService.onMessageReceived and checks
 * where each one goes by its type field. An incoming call starts IncomingCallActivity. Accepted
 * and ended calls reach the CallSignals listener, and a room end reaches the RoomSignals listener;
 * both are captured in one ordered list. A gift-type message posts a notification.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calbetro.zagolive.activity.IncomingCallActivity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.call.CallSignals;
import com.calbetro.zagolive.network.PhmMessagingService;
import com.calbetro.zagolive.room.RoomSignals;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 178: a delivered push goes to the call screen, the call or room signals, or a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void deliveredMessagesAreRouted() {
        // Both listeners share this list, so its order records the order in which signals arrived
        // across the two.
        List<String> seen = new ArrayList<>();
        CallSignals.register((type, id) -> seen.add(type + " " + id));
        RoomSignals.register((room, reason) -> seen.add("room " + room + " " + reason));
        // The handler is called directly on a created service, so no message passes through
        // Firebase delivery.
        PhmMessagingService service = Robolectric.buildService(PhmMessagingService.class).create().get();

        service.onMessageReceived(new RemoteMessage(Map.of("type", "call_incoming", "callId", "c1", "callerName", "Nadia"), null, null));
        // The incoming call is checked at once; callerName is carried into the activity's name
        // extra.
        Intent ring = nextStarted();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("Nadia", ring.getStringExtra("name"));

        service.onMessageReceived(new RemoteMessage(Map.of("type", "call_accepted", "callId", "c1"), null, null));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "call_ended", "callId", "c1"), null, null));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "room_ended", "roomId", "r7", "reason", "closed"), null, null));
        // Signals may be delivered later, so the test waits for all three before it checks their
        // order.
        waitFor(() -> seen.size() == 3);
        assertEquals(List.of("call_accepted c1", "call_ended c1", "room r7 closed"), seen);

        // The trailing arguments are the title and body; the body is what shows as the
        // notification's content text.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "gift"), "Gift", "Rafi sent you a rose"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on this being the first notification posted in the test.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("phm_general", n.getChannelId());
        assertEquals("Rafi sent you a rose", shadowOf(n).getContentText());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
