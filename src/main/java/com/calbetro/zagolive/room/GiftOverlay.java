package com.calbetro.zagolive.room;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.SvgaLoader;
import com.calbetro.zagolive.network.model.GiftModels;
import com.calbetro.zagolive.utils.SvgImage;
import com.calbetro.zagolive.utils.Urls;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.io.File;
import java.util.ArrayDeque;

/**
 * Gift animation player on a full-screen overlay. Three renderers behind one queue:
 * <ul>
 *   <li><b>SVGA</b> — loaded through {@link SvgaLoader} and played on an
 *       {@link SVGAImageView}.</li>
 *   <li><b>MP4/WebM</b> — {@link MediaPlayer} on a {@link TextureView}; the clip
 *       is fetched to the on-disk cache ({@link GiftFileCache}) and read back as a file.</li>
 *   <li><b>static/GIF</b> — Glide, or {@link SvgImage} for SVG.</li>
 * </ul>
 * Gifts never overlap: they queue, except a repeat of the same gift, which is
 * folded into the card on air by bumping the combo count (×N). A watchdog
 * timeout keeps the queue moving if an asset fails to download or a clip has
 * no completion event.
 */
public class GiftOverlay {

    private static final String TAG = "GiftOverlay";

    /** Upper bound for an SVGA gift on stage. */
    private static final long SVGA_MAX_MS = 15_000L;
    /** A static / GIF image gift stays on screen 2.2s. */
    private static final long STATIC_SHOW_MS = 2_200L;
    /** A clip never runs past its own duration (+ slack) — guards a lost
     *  completion event. */
    private static final long VIDEO_SLACK_MS = 3_000L;
    /** Stalled-clip bound used while the clip's duration is unknown. */
    private static final long VIDEO_TIMEOUT_MS = 8_000L;
    /** Bound for downloading a clip; anything past this is treated as a hang. */
    private static final long DOWNLOAD_TIMEOUT_MS = 25_000L;
    /** When the queue is full, new gifts are dropped. */
    private static final int MAX_QUEUE = 12;

    /** Playback volume of gift clips. */
    private static final float VIDEO_VOLUME = 0.55f;

    /** One gift waiting its turn. */
    public static class Item {
        public final String url;
        public final String type; // SVGA | VIDEO | STATIC | null = guessed from URL
        /**
         * On-air repeat count — a gift repeat is folded into the card playing
         * now ("×5") rather than queued as five plays.
         */
        int times = 1;

        public Item(String url, String type) {
            this.url = url;
            this.type = type;
        }
    }

    private final View root;
    private final SVGAImageView svga;
    private final ImageView image;
    private final TextView combo;
    private final TextureView video;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private final GiftFileCache files;

    private MediaPlayer player;
    private Surface surface;
    private Item current;
    private boolean playing;
    private boolean released;
    private Runnable watchdog;
    /** The clip waiting for the surface to exist. */
    private String pendingVideo;
    /** Bumped every show() — an async callback for a gift already skipped is inert. */
    private int seq;

    public GiftOverlay(View overlayRoot) {
        this.root = overlayRoot;
        this.svga = overlayRoot.findViewById(R.id.giftOverlaySvgaId);
        this.image = overlayRoot.findViewById(R.id.giftOverlayImageId);
        this.video = overlayRoot.findViewById(R.id.giftOverlayVideoId);
        this.combo = overlayRoot.findViewById(R.id.giftOverlayComboId);
        this.files = GiftFileCache.get(overlayRoot.getContext());
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) {
                surface = new Surface(t);
                String waiting = pendingVideo;
                pendingVideo = null;
                // Uses the current seq. done() clears pendingVideo, so any path still waiting here
                // belongs to the gift on air.
                if (waiting != null) startVideo(waiting, seq);
            }

            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}

            // Stops the player before its surface goes away. Returning true lets the TextureView
            // release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
                stopPlayer();
                if (surface != null) surface.release();
                surface = null;
                return true;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {}
        });
        // A single loop makes onFinished fire after one pass, which is what ends an SVGA gift.
        svga.setLoops(1);
        svga.setClearsAfterDetached(false);
        svga.setCallback(new SVGACallback() {
            // Passes the seq current at finish time rather than a captured token.
            @Override public void onFinished() { done(seq); }
            @Override public void onStep(int frame, double percentage) {}
            @Override public void onPause() {}
            @Override public void onRepeat() {}
        });
    }

    // ── Entry points ────────────────────────────────────────────────────────

    /** A gift chat message. */
    public void play(ChatMessage m) {
        if (m == null) return;
        String url = m.giftUrl != null && !m.giftUrl.isEmpty() ? m.giftUrl : m.giftIcon;
        if (url == null || url.isEmpty()) return;
        // A null from Urls.mine keeps the raw URL.
        String mine = Urls.mine(url); // falls back to the original URL when null
        play(new Item(mine != null ? mine : url, m.giftType));
    }

    /**
     * Plays an entry effect; only URLs that resolve under /uploads/ are accepted.
     */
    public void playEntry(String url, String type) {
        if (url == null || url.isEmpty()) {
            Log.i("ENTRY_FX", "playEntry: empty url");
            return;
        }
        String mine = Urls.mine(url);
        // Entry effects are dropped unless the resolved URL contains /uploads/. An unresolvable
        // URL is dropped too.
        if (mine == null || !mine.contains("/uploads/")) {
            Log.i("ENTRY_FX", "playEntry FILTERED url=" + url);
            return;
        }
        Log.i("ENTRY_FX", "playEntry PLAY " + mine + " type=" + type);
        play(new Item(mine, type));
    }

    /**
     * Warm the SVGA cache or the disk cache (clips) before the gift is played.
     */
    public void prefetch(String url, String type) {
        if (url == null || url.isEmpty()) return;
        String t = type != null ? type : guessType(url);
        if ("SVGA".equals(t)) SvgaLoader.get(root.getContext()).prefetch(url);
        else if ("VIDEO".equals(t)) files.prefetch(url);
    }

    public void prefetchCatalog(GiftModels.Catalog catalog) {
        if (catalog == null || catalog.categories == null) return;
        for (GiftModels.Category c : catalog.categories) {
            if (c == null || c.gifts == null) continue;
            for (GiftModels.Gift g : c.gifts) {
                // Urls.mine may give null, and prefetch() ignores null URLs.
                if (g != null) prefetch(Urls.mine(g.assetUrl), g.assetType);
            }
        }
    }

    public void play(Item item) {
        if (released) return;
        if (playing) {
            // Same gift again → extend the card instead of replaying it.
            // The queue is checked first: a gift still *waiting* must not be eaten
            // by a ×N bump aimed at the one already on air.
            Item waiting = queue.peekLast();
            // Only the tail of the queue is checked. If the same gift is queued, then a different
            // one, and then the first repeats, it is queued again instead of merged.
            if (waiting != null && waiting.url.equals(item.url)) {
                // Adds the incoming count, which may already be above 1, rather than adding one.
                waiting.times += item.times;
                return;
            }
            // A repeat merges into the card on air only while nothing waits behind it. Otherwise a
            // ×N bump could land after the queued gifts have already been passed over.
            if (queue.isEmpty() && current != null && current.url.equals(item.url)) {
                current.times += item.times;
                showCombo(current.times);
                return;
            }
            // MAX_QUEUE counts waiting items only, so the gift on air is the 13th. Merged repeats
            // never take a slot.
            if (queue.size() >= MAX_QUEUE) {
                Log.w(TAG, "লাইন ভরা, gift বাদ — " + item.url);
                return;
            }
            queue.addLast(item);
            Log.d(TAG, "লাইনে রাখলাম (" + queue.size() + ") — চলছে #" + seq);
            return;
        }
        // Set before show() so any play() triggered during show() takes the queue path.
        playing = true;
        show(item);
    }

    // ── Internals ───────────────────────────────────────────────────────────

    private void show(Item item) {
        current = item;
        // Every show() takes a new token. Callbacks, the watchdog and done() compare against seq,
        // so anything still in flight for an earlier gift becomes a no-op.
        int token = ++seq;
        root.setVisibility(View.VISIBLE);
        showCombo(item.times);
        String type = item.type != null ? item.type : guessType(item.url);
        Log.d(TAG, "gift চলছে #" + token + " type=" + type + " ×" + item.times
                + " queue=" + queue.size() + " — " + item.url);
        // type is never null here because guessType fills it in. Unknown strings fall through to
        // the static path.
        switch (type) {
            case "SVGA":
                armTimeout(token, SVGA_MAX_MS);
                playSvga(item.url, token);
                break;
            case "VIDEO":
                playVideo(item.url, token); // arms its own bounds
                break;
            default:
                armTimeout(token, STATIC_SHOW_MS);
                playStatic(item.url, token);
                break;
        }
    }

    /** The on-air combo count — hidden below ×2 (a lone play needs no count). */
    private void showCombo(int times) {
        if (combo == null) return;
        if (times < 2) {
            combo.setVisibility(View.GONE);
        } else {
            combo.setText("×" + times);
            combo.setVisibility(View.VISIBLE);
        }
    }

    private void playSvga(String url, int token) {
        svga.setVisibility(View.VISIBLE);
        SvgaLoader.get(root.getContext()).load(url, new SvgaLoader.Callback() {
            @Override public void onReady(SVGAVideoEntity entity) {
                if (released || token != seq) return;
                // Checked again on the posted run because the gift can be skipped between onReady
                // and the time this runs.
                svga.post(() -> {
                    if (released || token != seq) return;
                    svga.setVideoItem(entity);
                    svga.startAnimation();
                });
            }

            @Override public void onFailed() {
                done(token);
            }
        });
    }

    private void playVideo(String url, int token) {
        video.setVisibility(View.VISIBLE);
        File cached = files.cached(url);
        if (cached != null) {
            beginVideo(cached.getAbsolutePath(), token);
            return;
        }
        // Bound the download, then let the playback arm its own clip-length bound.
        armTimeout(token, DOWNLOAD_TIMEOUT_MS);
        files.fetch(url, new GiftFileCache.Callback() {
            @Override public void onFile(File file) {
                if (released || token != seq) return;
                beginVideo(file.getAbsolutePath(), token);
            }

            @Override public void onFailed() {
                done(token);
            }
        });
    }

    private void beginVideo(String path, int token) {
        if (surface == null) {
            // the TextureView's SurfaceTexture hasn't been created yet; the
            // listener above starts the clip the moment it appears
            pendingVideo = path;
            // The same bound covers waiting for the surface. If it never appears, the watchdog
            // skips the gift.
            armTimeout(token, VIDEO_TIMEOUT_MS);
            return;
        }
        startVideo(path, token);
    }

    private void startVideo(String path, int token) {
        if (released || surface == null || token != seq) return;
        // Covers prepareAsync until onPrepared swaps in the clip-length bound.
        armTimeout(token, VIDEO_TIMEOUT_MS);
        try {
            MediaPlayer mp = player;
            // Reuses the instance kept by pausePlayer(). reset() returns it to Idle, since
            // setDataSource is only legal from Idle.
            if (mp == null) player = mp = new MediaPlayer();
            else mp.reset();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            mp.setVolume(VIDEO_VOLUME, VIDEO_VOLUME);
            mp.setSurface(surface);
            mp.setDataSource(path);
            mp.setOnVideoSizeChangedListener((p, w, h) -> fit(w, h));
            mp.setOnPreparedListener(p -> {
                if (released || token != seq) return;
                // An unknown duration (negative) is clamped to 0, leaving just the 3s slack. A
                // 6000ms clip gets a 9000ms bound.
                int dur = Math.max(p.getDuration(), 0);
                armTimeout(token, dur + VIDEO_SLACK_MS);
                fit(p.getVideoWidth(), p.getVideoHeight());
                p.start();
            });
            mp.setOnCompletionListener(p -> done(token));
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener((p, what, extra) -> {
                stopPlayer();
                done(token);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception ex) {
            stopPlayer();
            done(token);
        }
    }

    private void armTimeout(int token, long ms) {
        clearWatchdog();
        Runnable r = () -> {
            if (released || token != seq) return;
            Log.w(TAG, "gift আটকে গেছে (" + ms + "ms) — ছাড়িয়ে নিচ্ছি");
            stopPlayer();
            done(token);
        };
        watchdog = r;
        main.postDelayed(r, ms);
    }

    private void clearWatchdog() {
        if (watchdog != null) {
            main.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    /**
     * Fit the clip inside the TextureView keeping its aspect ratio: the axis
     * that overflows is scaled down around the view's center, leaving empty
     * bands instead of stretching.
     */
    private void fit(int vw, int vh) {
        int w = video.getWidth();
        int h = video.getHeight();
        // Skipped until both the clip size and the view's layout size are known. onPrepared and
        // the size-change callback retry it.
        if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) return;
        float videoAr = (float) vw / vh;
        float viewAr = (float) w / h;
        float sx = 1f, sy = 1f;
        // A TextureView stretches its content to fill the view, so scaling one axis restores the
        // ratio. For a 1920x1080 clip in a 1080x1920 view, sy = 0.5625 / 1.778 ≈ 0.316, about
        // 607px of height.
        if (videoAr > viewAr) sy = viewAr / videoAr; // too wide → shrink height
        else sx = videoAr / viewAr; // too tall → shrink width
        Matrix m = new Matrix();
        m.setScale(sx, sy, w / 2f, h / 2f);
        video.setTransform(m);
    }

    /** Frees the player — the next clip builds a fresh one. */
    private void stopPlayer() {
        // The field is cleared before release so nothing reaches the released instance through it.
        MediaPlayer mp = player;
        player = null;
        if (mp == null) return;
        try {
            mp.reset();
            mp.release();
        } catch (Exception ignored) {}
    }

    /** Keeps the player instance for the next clip. */
    private void pausePlayer() {
        MediaPlayer mp = player;
        if (mp == null) return;
        try {
            // If reset fails, the instance is dropped entirely and the next clip builds a new one.
            mp.reset(); // back to Idle — next use is another setDataSource
        } catch (Exception e) {
            stopPlayer();
        }
    }

    private void playStatic(String url, int token) {
        // Clears the previous gift's picture before the async load, so it never flashes under the
        // new one.
        image.setImageDrawable(null);
        image.setVisibility(View.VISIBLE);
        if (SvgImage.isSvg(url)) SvgImage.into(image, url, 0);
        else Glide.with(image).load(url).into(image);
    }

    private void done(int token) {
        if (released || token != seq) {
            Log.d(TAG, "পুরনো ডাক বাদ (#" + token + ", এখন #" + seq + ")");
            return; // late callback from a gift we already moved past
        }
        // The watchdog goes first so it cannot fire for a gift that is being torn down.
        clearWatchdog();
        svga.stopAnimation(true);
        svga.setVisibility(View.GONE);
        image.setImageDrawable(null);
        image.setVisibility(View.GONE);
        pausePlayer();
        // Prevents a surface that appears later from starting a clip for a gift already finished.
        pendingVideo = null;
        video.setVisibility(View.GONE);
        if (combo != null) combo.setVisibility(View.GONE);
        Item next = queue.pollFirst();
        if (next == null) {
            current = null;
            playing = false;
            root.setVisibility(View.GONE);
        } else {
            // The root stays visible between queued gifts. show() re-sets the type-specific view.
            show(next);
        }
    }

    /** Stop everything and drop the queue. */
    public void release() {
        // Set first so any callback still in flight is ignored by the released checks.
        released = true;
        queue.clear();
        current = null;
        playing = false;
        clearWatchdog();
        svga.stopAnimation(true);
        stopPlayer();
        if (surface != null) surface.release();
        surface = null;
        pendingVideo = null;
        root.setVisibility(View.GONE);
    }

    /** Fallback type detection when the gift didn't carry one. */
    private static String guessType(String url) {
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        // q > 0 leaves a URL that starts with '?' untouched.
        if (q > 0) u = u.substring(0, q);
        if (u.endsWith(".svga")) return "SVGA";
        if (u.endsWith(".mp4") || u.endsWith(".webm")) return "VIDEO";
        // Anything unrecognised, GIF and SVG included, is shown as a timed still via Glide or
        // SvgImage.
        return "STATIC";
    }
}
