/*
 * Fetches a video's frame and duration on one background thread and delivers them to an ImageView
 * and an optional TextView on the main thread. into tags the view with the URL and serves cache
 * hits at once; otherwise it blanks the views and queues read. read grabs a frame near one second,
 * shrink caps its size and pretty formats the duration. The result is cached by URL before apply
 * is posted, and apply drops any result whose URL no longer matches the view's tag.
 */
package com.calbetro.zagolive.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a video's thumbnail and duration off the main thread. Both are read with one
 * {@link MediaMetadataRetriever} pass and cached together as one entry.
 */
public final class VideoThumb {

    /**
     * LruCache counts each entry as one by default, so this holds up to 24 URLs, failed reads
     * included.
     */
    private static final LruCache<String, Frame> CACHE = new LruCache<>(24);
    /**
     * A single thread runs the reads one after another, in request order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Cells are recycled; only the latest request for a view wins. */
    private static final int TAG_KEY = "phm.videoThumb".hashCode();

    private static final int MAX_SIDE = 400;

    private VideoThumb() {
    }

    public static void into(ImageView target, String videoUrl) {
        into(target, null, videoUrl);
    }

    public static void into(ImageView target, TextView durationLabel, String videoUrl) {
        // The view is tagged before the cache lookup, so any older load still in flight for this
        // view is discarded when it arrives.
        target.setTag(TAG_KEY, videoUrl);
        Frame cached = CACHE.get(videoUrl);
        if (cached != null) {
            apply(target, durationLabel, videoUrl, cached);
            return;
        }
        // Blanked so a reused view does not show the previous video's frame or length while
        // loading.
        target.setImageDrawable(null);
        if (durationLabel != null) durationLabel.setVisibility(View.GONE);
        WORKER.execute(() -> {
            Frame frame = read(videoUrl);
            CACHE.put(videoUrl, frame);
            MAIN.post(() -> apply(target, durationLabel, videoUrl, frame));
        });
    }

    private static void apply(ImageView target, TextView durationLabel, String videoUrl, Frame frame) {
        if (!videoUrl.equals(target.getTag(TAG_KEY))) return; // view was recycled
        target.setImageBitmap(frame.image);
        if (durationLabel == null) return;
        durationLabel.setText(frame.length);
        durationLabel.setVisibility(frame.length == null ? View.GONE : View.VISIBLE);
    }

    private static Frame read(String videoUrl) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoUrl, new HashMap<>());
            // The time is in microseconds, so this asks for the sync frame nearest one second; if
            // none comes back, the first frame is tried.
            Bitmap frame = mmr.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            String millis = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return new Frame(shrink(frame), pretty(millis));
        } catch (Exception e) {
            // Any failure yields an empty entry, which is still cached, so that URL is not read
            // again until it is evicted.
            return new Frame(null, null);
        } finally {
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Scales the frame down so its longer side is at most {@link #MAX_SIDE} px. */
    private static Bitmap shrink(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longest = Math.max(w, h);
        if (longest <= MAX_SIDE) return bitmap;
        // Example: a 1920x1080 frame gives a scale of 400/1920, about 0.208, and becomes 400x225.
        float scale = MAX_SIDE / (float) longest;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.round(w * scale), Math.round(h * scale), true);
        // The original is recycled only when a new bitmap was made, since createScaledBitmap may
        // return the same one.
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    private static String pretty(String millis) {
        if (millis == null) return null;
        try {
            // Whole seconds, with minutes not wrapped into hours: 3725000 ms gives 3725 s and
            // "62:05".
            long total = Long.parseLong(millis) / 1000;
            return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Cached value: the (possibly null) frame plus the (possibly null) "m:ss" label. */
    private static class Frame {
        final Bitmap image;
        final String length;

        Frame(Bitmap image, String length) {
            this.image = image;
            this.length = length;
        }
    }
}
