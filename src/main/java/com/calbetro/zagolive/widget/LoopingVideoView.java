/*
 * Plays a muted, looping MediaPlayer into a Surface built on this TextureView's SurfaceTexture. A
 * player is opened when the texture becomes available, or when setVideo is called while the
 * texture already exists, and it is released when the texture is destroyed. play and pause record
 * the wanted state in wantPlaying, so a player that finishes preparing later starts only if play
 * was requested. Video size callbacks and texture resizes both call applyCrop, which sets a
 * transform matrix so the video covers the view.
 */
package com.calbetro.zagolive.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Loops a video scaled to cover the view. Muted, no controls — drop it behind
 * content as an ambient backdrop.
 */
public class LoopingVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private Uri uri;
    private MediaPlayer player;
    private Surface surface;

    /**
     * The requested state outlives reopening; the prepared listener reads it to decide whether to
     * start.
     */
    private boolean wantPlaying;
    /**
     * True only from the prepared callback until the next release, so play never calls start on a
     * player that is still preparing.
     */
    private boolean prepared;
    private int videoW, videoH;

    public LoopingVideoView(Context context) { this(context, null); }
    public LoopingVideoView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public LoopingVideoView(Context c, AttributeSet a, int d) { super(c, a, d); setSurfaceTextureListener(this); }

    public void setVideo(Uri video) {
        uri = video;
        // Before the texture exists only the uri is stored; onSurfaceTextureAvailable opens it
        // later.
        if (isAvailable() && getSurfaceTexture() != null) open(getSurfaceTexture());
    }

    public void play() {
        wantPlaying = true;
        if (player != null && prepared && !player.isPlaying()) player.start();
    }

    public void pause() {
        wantPlaying = false;
        if (player != null && player.isPlaying()) player.pause();
    }

    public void release() {
        prepared = false;
        if (player != null) { player.release(); player = null; }
        if (surface != null) { surface.release(); surface = null; }
    }

    private void open(SurfaceTexture texture) {
        // Each open first frees any earlier player and surface, so at most one of each exists.
        release();
        if (uri == null) return;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(getContext(), uri);
        } catch (IOException | IllegalArgumentException | SecurityException ignored) {
            mp.release();
            return;
        }
        surface = new Surface(texture);
        mp.setSurface(surface);
        mp.setLooping(true);
        mp.setVolume(0f, 0f);
        mp.setOnVideoSizeChangedListener((p, w, h) -> { videoW = w; videoH = h; applyCrop(); });
        mp.setOnPreparedListener(p -> { prepared = true; if (wantPlaying) p.start(); });
        player = mp;
        mp.prepareAsync();
    }

    /**
     * Scales the texture around the view center so the video fills the view
     * preserving its aspect ratio — no stretch, overflow clipped.
     */
    private void applyCrop() {
        int viewW = getWidth(), viewH = getHeight();
        if (viewW == 0 || viewH == 0 || videoW == 0 || videoH == 0) return;
        // Example: a 1080x1920 view showing 1920x1080 video gives the ratios 0.5625 and 1.778, so
        // scale is 1.778; then sx ≈ 3.16 and sy = 1.0, so the width overflows and is clipped while
        // the height fits.
        float scale = Math.max(viewW / (float) videoW, viewH / (float) videoH);
        Matrix m = new Matrix();
        // TextureView already stretches the frame to the view bounds, so these factors are
        // relative to the view size.
        float sx = (videoW * scale) / viewW;
        float sy = (videoH * scale) / viewH;
        m.setScale(sx, sy, viewW / 2f, viewH / 2f);
        setTransform(m);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { open(s); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { applyCrop(); }
    /**
     * Returning true lets TextureView release the SurfaceTexture itself after the player and
     * surface are freed here.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { release(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }
}
