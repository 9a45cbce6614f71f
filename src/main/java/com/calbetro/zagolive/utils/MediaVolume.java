package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import com.calbetro.zagolive.R;

/**
 * Raises the media stream when it is close to inaudible.
 *
 * Plays through {@link AudioManager#STREAM_MUSIC}. We raise it only when it is
 * about to be inaudible, and never while headphones are connected.
 */
public final class MediaVolume {

    /** Below this level of the stream we jump. */
    private static final float TOO_LOW = 0.4f;

    /** Where we jump to - loud enough, short of making the listener reach for the keys. */
    private static final float RAISE_TO = 0.7f;

    private MediaVolume() {}

    /**
     * Raise the media volume if it has fallen below {@link #TOO_LOW}.
     *
     * Non-destructive: the user can drag it back down the moment they hear it.
     */
    public static void raiseIfTooLow(Activity activity) {
        final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;

        // Headphones are left at whatever level the user chose.
        //noinspection deprecation
        if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) return;

        final int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A stream that reports no steps cannot be scaled, so it is left alone.
        if (max <= 0) return;

        final int now = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // With a maximum of 15, levels below 6 are raised to Math.round(10.5) = 11.
        if (now >= max * TOO_LOW) return;

        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.round(max * RAISE_TO), 0 /* no system UI */);
            // The toast tells the user why the sound suddenly got louder.
            Toast.makeText(activity, R.string.volume_raised, Toast.LENGTH_SHORT).show();
        } catch (SecurityException ignored) {
            // The system may refuse to change the volume. Fine.
        }
    }
}
