/*
 * Shows one decoration in a frame that stacks a DecorationView and a TextureView, and picks one of
 * them for each item. show() works out the URL and the asset type. VIDEO items are played muted
 * and looping by a MediaPlayer that draws onto the TextureView; every other type is passed to
 * DecorationView.show(String). The player and its Surface exist only while the texture is
 * available: when the surface is destroyed or the view detaches, the current URL is parked in
 * pendingVideoUrl, and the surface-available callback restarts it. currentUrl skips repeated
 * calls, and reset() clears both children.
 */
package com.calbetro.zagolive.decoration;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.Urls;

import java.util.Locale;

public class BadgeView extends FrameLayout {

    private final DecorationView deco;
    private final TextureView video;
    private MediaPlayer player;
    private Surface surface;
    private String currentUrl;
    /**
     * Cleared by startVideo and reset(), and by the non-video branch of show(), so a surface that
     * arrives late cannot start a video that is no longer wanted.
     */
    private String pendingVideoUrl;   // surface না ready হওয়া পর্যন্ত

    public BadgeView(Context c) { this(c, null); }

    public BadgeView(Context c, AttributeSet a) {
        super(c, a);

        deco = new DecorationView(c);
        deco.setLayoutParams(new LayoutParams(-1, -1));
        addView(deco);

        video = new TextureView(c);
        video.setLayoutParams(new LayoutParams(-1, -1));
        video.setVisibility(GONE);
        // surface ready হলে অপেক্ষমাণ VIDEO চালু হবে
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                if (pendingVideoUrl != null) startVideo(pendingVideoUrl);
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
            // Parks the URL that was playing before the release so onSurfaceTextureAvailable can
            // resume it; returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                if (player != null) pendingVideoUrl = currentUrl;
                releasePlayer(); return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });
        addView(video);
    }

    public void show(ApiModels.Decoration d) {
        if (d == null) { reset(); return; }

        String raw = (d.animationUrl != null && !d.animationUrl.isEmpty())
                ? d.animationUrl : d.imageUrl;
        String url = Urls.mine(raw);

        if (url == null || url.trim().isEmpty()) { reset(); return; }
        // A repeated URL leaves current playback untouched; after reset() currentUrl is null, so
        // the same URL loads again.
        if (url.equals(currentUrl)) return;
        currentUrl = url;

        // An explicit assetType is upper-cased, so "video" becomes "VIDEO". Only VIDEO is handled
        // here; any other value goes to DecorationView, which picks its loader from the URL.
        String t = (d.assetType != null && !d.assetType.isEmpty())
                ? d.assetType.toUpperCase(Locale.ROOT) : guessType(url);

        if ("VIDEO".equals(t)) {
            deco.reset();
            video.setVisibility(VISIBLE);
            if (video.isAvailable()) startVideo(url);   // surface ready থাকলে সাথে সাথে
            else pendingVideoUrl = url;                 // না থাকলে listener-এ
        } else {
            pendingVideoUrl = null;
            releasePlayer();
            video.setVisibility(GONE);
            deco.show(url);                             // SVGA / GIF / IMG
        }
    }

    public void reset() {
        currentUrl = null;
        pendingVideoUrl = null;
        releasePlayer();
        video.setVisibility(GONE);
        deco.reset();
    }

    // TextureView player সবসময় mute
    private void startVideo(String url) {
        pendingVideoUrl = null;
        releasePlayer();

        SurfaceTexture st = video.getSurfaceTexture();
        if (st == null) return;

        try {
            player = new MediaPlayer();
            surface = new Surface(st);
            player.setSurface(surface);
            player.setDataSource(getContext(), Uri.parse(url));
            player.setVolume(0f, 0f);
            player.setLooping(true);
            player.setOnPreparedListener(mp -> mp.start());
            // Returning true marks the error as handled, so MediaPlayer does not follow it with a
            // completion callback; the broken video is hidden.
            player.setOnErrorListener((mp, what, extra) -> {
                releasePlayer();
                video.setVisibility(GONE);   // ভাঙা হলে উধাও
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            video.setVisibility(GONE);
        }
    }

    private void releasePlayer() {
        if (player == null) return;
        // stop() throws IllegalStateException while prepareAsync has not finished, so that case is
        // ignored and release() still runs; the Surface is released only once the player is gone.
        try { player.stop(); } catch (IllegalStateException ignored) {}
        player.release();
        player = null;
        if (surface != null) { surface.release(); surface = null; }
    }

    @Override protected void onDetachedFromWindow() {
        // Same parking as on surface destruction, so the video restarts once the reattached view's
        // texture is available again.
        if (player != null) pendingVideoUrl = currentUrl;
        releasePlayer();
        super.onDetachedFromWindow();
    }

    // ─────────────────────────────────────────────────────────────
    // URL দেখে টাইপ বানানো — ডেটায় assetType না থাকলে
    // ─────────────────────────────────────────────────────────────
    private static String guessType(String url) {
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);

        if (u.endsWith(".svga"))                          return "SVGA";
        if (u.endsWith(".mp4") || u.endsWith(".webm"))    return "VIDEO";
        return "STATIC";   // gif, png, jpg, webp
    }
}
