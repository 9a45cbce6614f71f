/*
 * Receives Firebase Cloud Messaging pushes and refreshed registration tokens. Each incoming
 * message goes first to handleCall. handleCall consumes call and room signals by starting the
 * incoming-call screen or by forwarding them to CallSignals or RoomSignals. Any message it does
 * not consume is shown through show as a notification. Its title and body come from the
 * notification part, or the body comes from the data payload. New tokens are handed straight to
 * PushRegistrar. show is static and package-visible and needs only a Context.
 */
package com.calbetro.zagolive.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.call.CallLauncher;
import com.calbetro.zagolive.call.CallSignals;
import com.calbetro.zagolive.room.RoomSignals;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PhmMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "phm_general";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushRegistrar.onNewToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Call and room messages stop here even when their fields are missing, so they never also
        // appear as a generic notification.
        if (handleCall(message)) return;

        // The app name is the fallback title. A non-null notification title replaces it.
        String title = getString(R.string.app_name);
        String body = null;
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null)
                title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        // A data-only message has no notification part, so its text comes from the body key in the
        // data. A message with no body, or only whitespace, is dropped without showing anything.
        if (body == null) body = message.getData().get("body");
        if (body == null || body.trim().isEmpty()) return;

        show(this, title, body);
    }

    /**
     * Returns true when the data type is one of the call or room types, which means the message is
     * handled here and must not be shown as a regular notification. A missing or unrecognised type
     * returns false.
     */
    private boolean handleCall(RemoteMessage message) {
        String type = message.getData().get("type");
        if (type == null) return false;

        if ("call_incoming".equals(type)) {
            String callId = message.getData().get("callId");
            // An incoming call with no call id is consumed: it returns true, so no generic
            // notification appears either.
            if (callId == null || callId.isEmpty()) return true;
            // Starting an activity from the background can throw. A plain notification is shown
            // instead so the call is not lost.
            try {
                startActivity(CallLauncher.incoming(this,
                        callId,
                        message.getData().get("callerName"),
                        message.getData().get("callerAvatar")));
            } catch (Exception e) {
                String caller = message.getData().get("callerName");
                // The fallback uses the caller name as the title when it is non-empty, and the app
                // name otherwise.
                show(this, caller != null && !caller.isEmpty()
                        ? caller : getString(R.string.app_name), "Incoming call");
            }
            return true;
        }
        if ("call_accepted".equals(type) || "call_ended".equals(type)) {
            // Both types are forwarded with the call id as received, which may be null, unlike in
            // the incoming case.
            CallSignals.post(type, message.getData().get("callId"));
            return true;
        }

        if ("room_ended".equals(type)) {
            String roomId = message.getData().get("roomId");
            // A room_ended message without a room id is still consumed, but nothing is posted.
            if (roomId != null && !roomId.isEmpty()) {
                RoomSignals.postEnded(roomId, message.getData().get("reason"));
            }
            return true;
        }
        return false;
    }

    static void show(Context ctx, String title, String body) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Notification channels exist only from Android O (API 26) onward. Creating a channel
        // whose id already exists does not add a second one, so this can run on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, ctx.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead of
        // stacking a new instance on top of it.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. FLAG_IMMUTABLE is mandatory for apps targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);

        // The id comes from the clock, so each notification gets its own slot instead of replacing
        // the previous one. The modulo keeps the value within int range: for example,
        // 1,700,000,000,123 ms mod 2,147,483,647 gives 1,340,435,346.
        nm.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), b.build());
    }
}
