/*
 * Keeps a live session running while the app is in the background, through a foreground service.
 * start() launches it with a room id and title, and each start command posts an ongoing silent
 * notification and then holds a partial wake lock and a Wi-Fi lock. Tapping the notification
 * reopens LiveStreaming. Its "End session" action, and swiping the task away, send
 * BROADCAST_END_REQUESTED inside this app's package. stop() sends ACTION_STOP, which releases both
 * locks, removes the notification and stops the service. The two lock fields are the only state
 * the service keeps, and acquireLocks, releaseLocks and onDestroy share them.
 */
package com.calbetro.zagolive.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.LiveStreaming;

public class MediaSessionService extends Service {

    /**
     * Only ACTION_STOP is tested; any other action, including none, takes the start path.
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";

    /** Sent when the user taps "End session" in the notification (or swipes the task away). */
    public static final String BROADCAST_END_REQUESTED = "com.calbetro.zagolive.LIVE_END_REQUESTED";

    private static final String CHANNEL_ID = "phm_live_session";
    private static final int NOTIFICATION_ID = 4210;

    /**
     * Both locks are null whenever they are not held, so acquireLocks creates each one at most
     * once however many start commands arrive.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public static void start(Context context, String roomId, String title) {
        Intent i = new Intent(context, MediaSessionService.class)
                .setAction(ACTION_START)
                .putExtra("room_id", roomId)
                .putExtra("title", title);
        // A service started this way must call startForeground soon after onStartCommand, and both
        // branches of onStartCommand do so.
        ContextCompat.startForegroundService(context, i);
    }

    public static void stop(Context context) {
        // If the service is not running, this call creates it just to run the stop branch.
        context.startService(new Intent(context, MediaSessionService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can deliver a null intent, and that case is treated as a start with the
        // default title and no room id.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) {
            // The foreground promise is always honored before tearing down.
            startAsForeground(getString(R.string.app_name), null);
            stopSession();
            // START_NOT_STICKY tells the system not to recreate the service after killing it, so a
            // dead session is not silently revived.
            return START_NOT_STICKY;
        }

        String title = intent != null ? intent.getStringExtra("title") : null;
        String roomId = intent != null ? intent.getStringExtra("room_id") : null;
        // A null or empty title falls back to the default string; roomId may stay null, and the
        // open intent then carries a null extra.
        startAsForeground(title != null && !title.isEmpty()
                        ? title
                        : getString(R.string.live_notification_default_title),
                roomId);
        // The locks are taken only after the service is in the foreground.
        acquireLocks();
        return START_NOT_STICKY;
    }

    private void startAsForeground(String title, String roomId) {
        createChannel();

        Intent open = new Intent(this, LiveStreaming.class)
                .putExtra("room_id", roomId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request codes 1 and 2 keep the open and end PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one, so the room_id always follows
        // the latest start.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setPackage limits the broadcast to receivers in this app.
        Intent endIntent = new Intent(BROADCAST_END_REQUESTED).setPackage(getPackageName());
        PendingIntent endPending = PendingIntent.getBroadcast(this, 2, endIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(getString(R.string.live_notification_text, getString(R.string.app_name)))
                .setOngoing(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(contentIntent)
                .addAction(0, getString(R.string.live_notification_end), endPending)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declare only the types whose runtime permission has actually been
            // granted — declaring a type without its permission throws at startup.
            int types = 0;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            // For example, with only the mic granted the types are MICROPHONE alone; with neither
            // the mic nor the camera granted they fall back to MEDIA_PLAYBACK, so the mask is
            // never zero.
            if (types == 0) {
                types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }
            startForeground(NOTIFICATION_ID, notification, types);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void createChannel() {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.live_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private void acquireLocks() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The partial wake lock keeps the CPU running with the screen off, and it has no
                // timeout, so only releaseLocks frees it.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZagoLive:MediaSession");
                wakeLock.acquire();
            }
        }
        if (wifiLock == null) {
            // The WifiManager is fetched from the application context rather than from the
            // service.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // On Q and later the low-latency mode is used; older devices get the
                // high-performance mode.
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, "ZagoLive:MediaSession");
                wifiLock.acquire();
            }
        }
    }

    private void stopSession() {
        releaseLocks();
        // Locks are released first, then the notification is removed, then the service stops
        // itself.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releaseLocks() {
        // Releasing a lock that is not held throws, hence the isHeld checks; nulling the fields
        // lets a later start create fresh locks.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away ends the session: broadcast the end request too.
        Intent end = new Intent(BROADCAST_END_REQUESTED).setPackage(getPackageName());
        // The end request is broadcast before the teardown, so receivers hear about it while the
        // service is still running.
        sendBroadcast(end);
        stopSession();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Runs again after stopSession; the guarded release makes that repeat harmless, and it
        // also covers a destroy that never went through the stop path.
        releaseLocks();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }
}
