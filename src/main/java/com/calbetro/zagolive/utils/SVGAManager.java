package com.calbetro.zagolive.utils;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.calbetro.zagolive.model.GiftItem;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGASoundManager;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Singleton manager for SVGA parsing and animation.
 * Provides a shared parser, memory caching (LruCache), background disk
 * caching, and decode serialization (Semaphore).
 */
public class SVGAManager {

    private static final String TAG = "SVGAManager";
    private static SVGAManager instance;
    // Reflection cache: avoid getDeclaredField() on every muteEntity call
    private static Field cachedAudiosField = null;
    /**
     * Set after the first lookup even if no field was found, so the lookup is never retried.
     */
    private static boolean reflectionChecked = false;
    private final Context context;
    private final SVGAParser sharedParser;
    private final ExecutorService executorService;
    /**
     * Keyed by URL. The limit is 8 entries, counted per entity, not by size.
     */
    private final LruCache<String, SVGAVideoEntity> entityCache;
    /**
     * ── Decode Semaphore (serialize SVGA decode ops) ──
     * Only one decodeFromInputStream at a time.
     */
    private final Semaphore decodeSemaphore = new Semaphore(1);
    /**
     * ── Gift catalog cache ──
     * Gift lists keyed by category, with a 5-minute TTL
     * checked by isCacheValid().
     */
    private final Map<String, List<GiftItem>> giftCategoryCache = new HashMap<>();
    /**
     * Fetch time in wall-clock millis per category, written together with giftCategoryCache.
     */
    private final Map<String, Long> lastFetchTimes = new HashMap<>();
    private File cacheDir;

    // ── Private Constructor ──────────────────────────────────────────

    private SVGAManager(Context context) {
        // Holding the application context keeps the singleton from retaining the caller's
        // Activity.
        this.context = context.getApplicationContext();

        /* Single shared parser for the entire app lifecycle */
        sharedParser = new SVGAParser(this.context);

        /* 2 background threads for downloading and decoding */
        executorService = Executors.newFixedThreadPool(2);

        /* ── 8-entry LRU cache of decoded entities ── */
        entityCache = new LruCache<>(8);

        /* Sound manager must be initialised before entities are decoded. */
        SVGASoundManager.INSTANCE.init();

        ensureCacheDir();
    }

    /**
     * Clear the in-memory LRU decode cache. Safe to call from any thread.
     * On-disk SVGA files are NOT deleted.
     */
    public void clearMemory() {
        if (entityCache != null) {
            entityCache.evictAll();
        }
    }

    // ── Singleton Access ─────────────────────────────────────────────

    /** Must be called once before {@link #getInstance()} is used. */
    public static synchronized void init(Context context) {
        // Only the first call creates the instance; contexts passed later are ignored.
        if (instance == null) {
            instance = new SVGAManager(context);
        }
    }

    /** Returns the singleton. Null if {@link #init} has not been called. */
    public static synchronized SVGAManager getInstance() {
        if (instance == null) {
            Log.w(TAG, "SVGAManager not initialized. Initializing now...");
        }
        return instance;
    }

    public static synchronized SVGAManager getInstance(Context context) {
        if (instance == null) {
            instance = new SVGAManager(context);
        }
        return instance;
    }

    // ── Public API ───────────────────────────────────────────────────

    /**
     * Fetch an SVGA entity without starting an animation.
     * 1. Memory cache → callback
     * 2. Disk cache → parse in background → callback
     * 3. Download → disk → parse → callback
     *
     * @param url      The SVGA URL
     * @param callback Called with the entity, or onError on failure
     */
    public void fetchEntity(String url, EntityCallback callback) {
        // Returns silently on a null or empty URL or a null callback, and the callback is never
        // invoked.
        if (url == null || url.isEmpty() || callback == null) return;

        /* Memory cache HIT → instant */
        SVGAVideoEntity cached = entityCache.get(url);
        // A memory hit reports synchronously on the caller's thread. Every other outcome is
        // reported from background work.
        if (cached != null) {
            callback.onComplete(cached);
            return;
        }

        /* Low-memory guard: skip decode if free heap is below 30 MB. */
        Runtime rt = Runtime.getRuntime();
        // Available heap is max minus used. E.g. max 256 MB, total 200 MB, free 40 MB gives 160 MB
        // used and 96 MB available.
        long heapAvail = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        if (heapAvail < 30 * 1024 * 1024L) {
            Log.w(TAG, "Low memory (" + (heapAvail / 1024 / 1024) + "MB free), skipping SVGA decode for: " + url);
            callback.onError();
            return;
        }

        executorService.execute(() -> {
            try {
                /* 1. Ensure asset is on disk */
                saveToDisk(url);
                File file = getLocalFile(url);

                // saveToDisk swallows its own failures, so a missing or empty file is the only
                // sign that the download failed.
                if (!file.exists() || file.length() <= 0) {
                    callback.onError();
                    return;
                }

                /* 2. Parse from disk — always serialized through decodeSemaphore */
                try {
                    // The single permit is shared by every decode path. Each path that acquires it
                    // must release it exactly once.
                    decodeSemaphore.acquire();
                } catch (InterruptedException e) {
                    callback.onError();
                    return;
                }

                FileInputStream fis;
                try {
                    fis = new FileInputStream(file);
                } catch (Exception e) {
                    decodeSemaphore.release();
                    callback.onError();
                    return;
                }

                final FileInputStream finalFis = fis;
                try {
                sharedParser.decodeFromInputStream(fis, url, new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(SVGAVideoEntity videoItem) {
                        try {
                            finalFis.close();
                        } catch (Exception ignored) {
                        }
                        // 3 * 1024 * 1024 = 3,145,728 bytes. Entities from larger files are still
                        // returned but are not kept in memory.
                        if (file.length() < 3 * 1024 * 1024) {
                            entityCache.put(url, videoItem);
                        }
                        // Released before the callback runs, so the caller's work does not hold up
                        // the next decode.
                        decodeSemaphore.release();
                        callback.onComplete(videoItem);
                    }

                    @Override
                    public void onError() {
                        try {
                            finalFis.close();
                        } catch (Exception ignored) {
                        }
                        decodeSemaphore.release();
                        callback.onError();
                    }
                }, true, null, null);
                } catch (Exception e) {
                    try {
                        finalFis.close();
                    } catch (Exception ignored) {
                    }
                    decodeSemaphore.release();
                    callback.onError();
                    return;
                }

            } catch (Exception e) {
                callback.onError();
            }
        });
    }

    /**
     * Sets the global SVGA sound volume.
     */
    public void setGlobalVolume(float volume) {
        SVGASoundManager.INSTANCE.setVolume(volume, null);
    }

    /**
     * Playback with ImageView placeholder hidden on readiness.
     */
    public void playAnimation(String url, SVGAImageView svgaImageView, ImageView placeholderIv) {
        playAnimation(url, svgaImageView, (View) placeholderIv, false, false, null);
    }

    /**
     * Playback with View placeholder hidden on readiness.
     */
    public void playAnimation(String url, SVGAImageView svgaImageView, View placeholderView,
                              AnimationCallback callback) {
        playAnimation(url, svgaImageView, placeholderView, false, false, callback);
    }

    /**
     * Playback with View placeholder and mute support.
     */
    public void playAnimation(String url, SVGAImageView svgaImageView, View placeholderView,
                              boolean mute, AnimationCallback callback) {
        playAnimation(url, svgaImageView, placeholderView, mute, false, callback);
    }

    /**
     * Core playback method.
     *
     * @param url            SVGA file URL
     * @param svgaImageView  Target view
     * @param placeholderView View to hide when SVGA is ready
     * @param mute           If true, silences internal audio
     * @param staticFrameOnly If true, displays only the first frame (no playback)
     * @param callback       Completion callback
     */
    public void playAnimation(String url, SVGAImageView svgaImageView, View placeholderView,
                              boolean mute, boolean staticFrameOnly,
                              AnimationCallback callback) {

        if (url == null || url.isEmpty() || svgaImageView == null) return;

        // The tag holds the URL last bound to this view, and async results compare against it to
        // drop stale work. Any tag must be a String or null, or this cast throws.
        String oldUrl = (String) svgaImageView.getTag();

        /* ── If same URL and already rendering → skip ──
         * Do NOT call stopAnimation() or setVideoItem(null) here, so repeated
         * binds of the same cell don't restart the decode pipeline. */
        if (url.equals(oldUrl) && svgaImageView.getDrawable() != null) {
            return;
        }

        /* Tag for view recycling / flicker prevention */
        svgaImageView.setTag(url);

        /* ── Same URL but nothing drawn yet ──
         * Don't clear the view; only replay from the memory cache if the entity
         * is already there.
         */
        if (url.equals(oldUrl)) {
            // With the same URL and nothing drawn, only a memory hit is replayed. Otherwise the
            // load started by the earlier bind is left to finish. Static-frame binds never replay
            // here.
            if (svgaImageView.getDrawable() == null && !staticFrameOnly) {
                SVGAVideoEntity cached = entityCache.get(url);
                if (cached != null && !mute) {
                    handleAnimationWithEntity(cached, url, svgaImageView, placeholderView, mute, staticFrameOnly, callback);
                }
            }
            return;
        }

        /* ── URL changed — full cleanup before new animation ── */
        svgaImageView.stopAnimation();
        // Clearing the old entity and drawable keeps the previous animation from showing while the
        // new one loads.
        svgaImageView.setVideoItem(null);
        svgaImageView.setImageDrawable(null);

        // The placeholder stays visible until handleAnimationWithEntity hides it.
        if (placeholderView != null) placeholderView.setVisibility(View.VISIBLE);

        /* ── L1: Memory cache → instant ── */
        // A muted play decodes its own entity, since muting empties the entity's audio list.
        SVGAVideoEntity cached = entityCache.get(url);
        if (cached != null && !mute) {
            // Runs on the caller's thread and touches views, so this path expects to be called on
            // the main thread.
            handleAnimationWithEntity(cached, url, svgaImageView, placeholderView, mute, staticFrameOnly, callback);
            return;
        }

        // Both the disk check and the download run off the caller's thread.
        executorService.execute(() -> {
            File localFile = getLocalFile(url);

            /* L2: Disk cache → parse offline */
            if (localFile.exists() && localFile.length() > 0) {
                // decodeFile queues a further task, so this one ends immediately.
                decodeFile(localFile, url, svgaImageView, placeholderView, mute, staticFrameOnly, callback);
            }
            /* L3: Download → parse */
            else {
                downloadAndPlay(url, svgaImageView, placeholderView, mute, staticFrameOnly, callback);
            }
        });
    }

    // ── Internal File Handling ───────────────────────────────────────

    private void decodeFile(File file, String url, SVGAImageView svgaImageView,
                            View placeholderView, boolean mute, boolean staticFrameOnly,
                            AnimationCallback callback) {
        // Decoding is serialized by decodeSemaphore, so with two pool threads a second decode
        // waits holding a thread.
        executorService.execute(() -> {
            FileInputStream fis = null;
            try {
                decodeSemaphore.acquire();
                fis = new FileInputStream(file);
                final FileInputStream finalFis = fis;
                sharedParser.decodeFromInputStream(fis, url, new SVGAParser.ParseCompletion() {
                    @Override
                    public void onComplete(SVGAVideoEntity videoItem) {
                        try {
                            finalFis.close();
                        } catch (Exception ignored) {
                        }
                        try {
                            /* mute the entity's audio and its sound volume */
                            if (mute) {
                                // Muting both empties the entity's audio list and sets its sound
                                // volume to 0.
                                muteEntityUsingReflection(videoItem);
                                SVGASoundManager.INSTANCE.setVolume(0f, videoItem);
                            }
                            /* only cache unmuted entities from files under 3 MB */
                            if (!mute && file.length() < 3 * 1024 * 1024)
                                entityCache.put(url, videoItem);
                            // View work is posted to the view's thread. handleAnimationWithEntity
                            // discards the result if the view's tag changed meanwhile.
                            svgaImageView.post(() ->
                                    handleAnimationWithEntity(videoItem, url, svgaImageView,
                                            placeholderView, mute, staticFrameOnly, callback));
                        } finally {
                            // Released in finally so that an exception from caching or posting
                            // still frees the decode slot.
                            decodeSemaphore.release();
                        }
                    }

                    @Override
                    public void onError() {
                        try {
                            finalFis.close();
                        } catch (Exception ignored) {
                        }
                        decodeSemaphore.release();
                        handleError(url, svgaImageView, placeholderView, callback);
                    }
                }, true, null, null);
            } catch (Exception e) {
                if (fis != null) try {
                    fis.close();
                } catch (Exception ignored) {
                }
                decodeSemaphore.release();
                handleError(url, svgaImageView, placeholderView, callback);
            }
        });
    }

    private void downloadAndPlay(String url, SVGAImageView svgaImageView, View placeholder,
                                 boolean mute, boolean staticFrameOnly, AnimationCallback callback) {
        executorService.execute(() -> {
            try {
                saveToDisk(url);
                File file = getLocalFile(url);
                if (file.exists() && file.length() > 0) {
                    // Goes back through the view's thread before decodeFile queues the decode on
                    // the executor again.
                    svgaImageView.post(() -> decodeFile(file, url, svgaImageView, placeholder,
                            mute, staticFrameOnly, callback));
                } else {
                    handleError(url, svgaImageView, placeholder, callback);
                }
            } catch (Exception e) {
                handleError(url, svgaImageView, placeholder, callback);
            }
        });
    }

    /**
     * Does nothing if a non-empty file is already cached. Errors are swallowed, so callers must
     * check the file afterwards.
     */
    private void saveToDisk(String url) {
        File target = getLocalFile(url);
        if (target.exists() && target.length() > 0) return;

        /* Download to a .tmp file first. Only rename to final name on complete success.
         * This prevents a 0-byte or partial file from ever being visible at the final path. */
        File tmp = new File(getCacheDir(), url.hashCode() + "." + Thread.currentThread().getId() + ".tmp");
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            java.net.URI uri = new java.net.URI(url);
            URL urlObj = uri.toURL();
            URLConnection conn = urlObj.openConnection();  // result is URLConnection, not HttpURLConnection
            // Connect timeout 8 s. The read timeout of 20 s applies to each read, not to the whole
            // download.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);   // 20s
            is = conn.getInputStream();
            fos = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];  // 8KB buffer
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            // Synced before the rename so the content is on disk when the final name appears.
            // Setting fos to null stops the finally block closing it again.
            fos.flush(); fos.getFD().sync(); fos.close(); fos = null;
            /* Rename — file is never visible at the target path while incomplete */
            tmp.renameTo(target);
        } catch (Exception e) {
            /* Leave no junk .tmp behind on failure */
            if (tmp.exists()) tmp.delete();
        } finally {
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (Exception ignored) {}
        }
    }

    public File getLocalFile(String url) {
        // The name is the URL's String.hashCode in decimal, possibly negative, with no extension.
        return new File(getCacheDir(), String.valueOf(url.hashCode()));
    }

    /**
     * Fire-and-forget download to disk only — no parsing.
     */
    public void prefetchGift(String url) {
        if (url == null || url.isEmpty()) return;
        // Downloads only. Nothing is decoded and no result is reported.
        executorService.execute(() -> saveToDisk(url));
    }

    /**
     * Download AND decode an SVGA file in the background so the
     * in-memory LruCache entry is ready before the real request arrives.
     *
     * Only files with the .svga extension are decoded; others are
     * downloaded to disk only.
     *
     * Fire-and-forget — no callback needed.
     */
    public void preloadAndDecodeGift(String url) {
        if (url == null || url.isEmpty()) return;

        /* Skip if already in memory cache */
        if (entityCache.get(url) != null) return;

        executorService.execute(() -> {
            saveToDisk(url);
            /* no-op if the file already exists */

            String extLower = url.toLowerCase();
            // The test applies to the whole lowercased URL, so a query string after ".svga" skips
            // the decode.
            if (!extLower.endsWith(".svga")) return; /* non-SVGA → no decode */

            File file = getLocalFile(url);
            if (!file.exists() || file.length() <= 0) return;

            decodeFileOnly(file, url);
        });
    }

    /**
     * Decode an SVGA file to memory cache without triggering
     * the animation / UI pipeline.
     * Called from preloadAndDecodeGift.
     */
    private void decodeFileOnly(File file, String url) {
        // Checked again on the pool thread because another preload may have decoded the same URL
        // since the first check.
        if (entityCache.get(url) != null) return;  /* already decoded by another preload */

        try {
            decodeSemaphore.acquire();
            FileInputStream fis = new FileInputStream(file);
            sharedParser.decodeFromInputStream(fis, url, new SVGAParser.ParseCompletion() {
                @Override
                public void onComplete(SVGAVideoEntity videoItem) {
                    // Unlike the playback and fetch paths, this caches regardless of file size.
                    entityCache.put(url, videoItem);
                    decodeSemaphore.release();
                }

                @Override
                public void onError() {
                    decodeSemaphore.release();
                }
            }, true, null, null);
        } catch (Exception ignored) {
            // Frees the permit taken above when opening the file or starting the decode throws.
            decodeSemaphore.release();
        }
    }

    // ── Internal Handlers ────────────────────────────────────────────

    private File getCacheDir() {
        if (cacheDir == null) {
            cacheDir = new File(context.getCacheDir(), "svga_assets");
            if (!cacheDir.exists()) cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private void ensureCacheDir() {
        getCacheDir();
    }

    private void handleAnimationWithEntity(SVGAVideoEntity entity, String url,
                                           SVGAImageView svgaImageView,
                                           View placeholderView, boolean mute,
                                           boolean staticFrameOnly, AnimationCallback callback) {

        // Drops the result if the view has since been bound to another URL.
        if (!url.equals(svgaImageView.getTag())) return;

        if (mute) {
            muteEntityUsingReflection(entity);
        }
        // Volume is set on every play: 0 when muted, 1 otherwise.
        SVGASoundManager.INSTANCE.setVolume(mute ? 0f : 1f, entity);
        
        svgaImageView.setVideoItem(entity);

        /* Static frame: stop playback and show frame 0; otherwise play. */
        if (staticFrameOnly) {
            svgaImageView.stopAnimation();
            svgaImageView.stepToFrame(0, true);  /* reset to frame 0 */
        } else {
            svgaImageView.startAnimation();
        }

        if (placeholderView != null) placeholderView.setVisibility(View.GONE);
        svgaImageView.setVisibility(View.VISIBLE);

        svgaImageView.setCallback(new SVGACallback() {
            @Override
            public void onPause() {
            }

            @Override
            public void onFinished() {
                // Clearing the callback makes onFinished reach the caller at most once per bind.
                svgaImageView.setCallback(null);
                if (callback != null) callback.onFinished();
            }

            @Override
            public void onRepeat() {
            }

            @Override
            public void onStep(int i, double v) {
            }
        });
    }

    private void handleError(String url, SVGAImageView svgaImageView,
                             View placeholderView, AnimationCallback callback) {
        // Posted so view changes happen on the view's thread, and skipped if the view was rebound
        // meanwhile.
        svgaImageView.post(() -> {
            if (url.equals(svgaImageView.getTag())) {
                svgaImageView.setTag(null);
                if (placeholderView != null) placeholderView.setVisibility(View.GONE);
                svgaImageView.setVisibility(View.GONE);
                /* Report both completion and failure to the caller */
                if (callback != null) callback.onFinished();
                if (callback != null) callback.onError();
            }
        });
    }

    // ── Gift category cache ──────────────────────────────────────────

    /**
     * Store a loaded gift list for a category key.
     *
     * @param category Category key
     * @param items    Parsed gift items
     */
    public void putGifts(String category, List<GiftItem> items) {
        // The timestamp is refreshed on every put, which restarts the 5-minute window.
        giftCategoryCache.put(category, items);
        lastFetchTimes.put(category, System.currentTimeMillis());
    }

    /**
     * Retrieve a cached gift list. Returns null if not cached;
     * use isCacheValid() to check expiry.
     *
     * @param category Category key
     */
    public List<GiftItem> getGifts(String category) {
        return giftCategoryCache.get(category);
    }

    /**
     * Check if cache is still considered valid based on a 5-minute TTL.
     */
    public boolean isCacheValid(String category) {
        Long lastFetch = lastFetchTimes.get(category);
        if (lastFetch == null) return false;
        /* 5-minute TTL */
        return (System.currentTimeMillis() - lastFetch) < 300_000;
    }

    // ── Memory Management ─────────────────────────────────────────────

    /**
     * Call from {@code onTrimMemory()} to respond to memory pressure.
     * Clears the memory caches when
     * {@code level >= TRIM_MEMORY_RUNNING_CRITICAL (15)} or
     * {@code level >= TRIM_MEMORY_MODERATE (60)}.
     *
     * @param level Level passed to onTrimMemory().
     */
    public void handleTrimMemory(int level) {
        // TRIM_MEMORY_MODERATE (60) is above TRIM_MEMORY_RUNNING_CRITICAL (15), so any level of 15
        // or more clears the caches.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clearMemoryCache();
            System.gc();
        }
    }

    /**
     * Clear the in-memory decoded SVGA cache and the gift category cache
     * (on-disk files untouched).
     */
    public void clearMemoryCache() {
        entityCache.evictAll();
        // Gift timestamps go too, so isCacheValid returns false for every category until the next
        // putGifts.
        giftCategoryCache.clear();
        lastFetchTimes.clear();
    }

    /**
     * Dynamically adjusts the volume of the currently cached/playing SVGA entity
     */
    public void setVolume(String url, float volume) {
        if (url == null) return;
        // Only entities still in the memory cache are affected.
        SVGAVideoEntity entity = entityCache.get(url);
        if (entity != null) {
            SVGASoundManager.INSTANCE.setVolume(volume, entity);
        }
    }

    /**
     * Mutes the internal sound of the SVGA effect by clearing its audio list
     */
    private void muteEntityUsingReflection(SVGAVideoEntity entity) {
        // Up to three field names are tried once. If none exists, this does nothing and only the
        // sound volume mutes playback.
        if (entity == null) return;
        try {
            /*
             * Cache the field once across all calls so getDeclaredField()
             * is not called on every muteEntityUsingReflection().
             */
            if (!reflectionChecked) {
                try {
                    cachedAudiosField = SVGAVideoEntity.class.getDeclaredField("audios");
                } catch (NoSuchFieldException e) {
                    try {
                        cachedAudiosField = SVGAVideoEntity.class.getDeclaredField("_audios");
                    } catch (NoSuchFieldException e2) {
                        try {
                            cachedAudiosField = SVGAVideoEntity.class.getDeclaredField("audioList");
                        } catch (NoSuchFieldException e3) {
                        }
                    }
                }
                if (cachedAudiosField != null)
                    cachedAudiosField.setAccessible(true);
                reflectionChecked = true;
            }
            if (cachedAudiosField != null)
                cachedAudiosField.set(entity, new ArrayList<>());
        } catch (Exception e) {
        }
    }

    // ── Callback ─────────────────────────────────────────────────────

    /**
     * Callback for entity fetch operations (no SVGAImageView involved).
     */
    public interface EntityCallback {
        void onComplete(SVGAVideoEntity entity);
        void onError();
    }

    /**
     * onFinished fires when playback ends and also on load or decode failure, followed by onError.
     */
    public interface AnimationCallback {
        void onFinished();
        default void onError() {}  /* called when loading or decoding fails */
    }
}
