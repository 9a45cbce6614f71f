/*
 * Plays a looping tone and, for incoming calls, a repeating vibration, and keeps both running
 * until stop is called. start always calls stop first, so one CallTone never runs two players or
 * two vibrations at once. Callers must call stop when the call screen ends, or the MediaPlayer
 * stays running and is not released.
 */
package com.calbetro.zagolive.call;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Ring/dial tone + incoming vibration for the call screens.
 */
public final class CallTone {

    /**
     * Null when nothing is playing or when creating the player failed.
     */
    private MediaPlayer player;
    private Vibrator   vibrator;

    /**
     * @param tone     res/raw tone
     * @param incoming true → ringtone usage + vibration; false → voice-communication usage
     */
    public void start(Context context, int tone, boolean incoming) {
        stop();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only play when the ringer is in normal mode (or the mode can't be read).
        boolean audible = am == null || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (audible) {
            try {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(incoming ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                                           : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // Without an AudioManager, AUDIO_SESSION_ID_GENERATE asks the player to make its
                // own session.
                int session = am != null ? am.generateAudioSessionId()
                                         : AudioManager.AUDIO_SESSION_ID_GENERATE;
                // create can return null or throw. Either way player stays null and the call goes
                // on without a tone.
                MediaPlayer mp = MediaPlayer.create(context, tone, attrs, session);
                if (mp != null) {
                    mp.setLooping(true);
                    mp.start();
                    player = mp;
                }
            } catch (Exception ignored) {}
        }
        if (!incoming) return;
        try {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) { vibrator = null; return; }
            // Wait 0 ms, vibrate 700 ms, pause 900 ms. Repeat index 0 loops the whole 1.6 s cycle
            // until cancel.
            long[] pattern = {0, 700, 900};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            // After a failed vibrate, no vibrator is kept, so stop does not try to cancel it.
            vibrator = null;
        }
    }

    public void stop() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            // release runs even if stop threw, so the player's native resources are always freed.
            player.release();
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
    }
}
