/*
 * Shows a decoration URL in an SVGA-capable image view. SVGA files go through SvgaLoader (memory
 * cache first, then an async load), SVG files through SvgImage, and everything else through Glide.
 * Each show() or reset() raises requestId, and async SVGA results that carry an older id are
 * dropped, so only the latest request can change the view. Animation stops on detach or when
 * hidden, and resume() restarts it once the view is attached, visible and holding a drawable.
 */
package com.calbetro.zagolive.decoration;

import android.content.Context;
import android.util.AttributeSet;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.SvgImage;
import com.calbetro.zagolive.utils.Urls;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;

public class DecorationView extends SVGAImageView {

    private String currentUrl;
    /**
     * A callback compares the value it captured with this field to tell whether a newer show() or
     * reset() has happened since its load started.
     */
    private long requestId = 0;

    public DecorationView(Context c)                              { super(c);       init(); }
    public DecorationView(Context c, AttributeSet a)              { super(c, a);    init(); }
    public DecorationView(Context c, AttributeSet a, int s)       { super(c, a, s); init(); }

    private void init() {
        setLoops(0);
        // Keeps the loaded item across detach, so resume() can restart it after reattach.
        setClearsAfterDetached(false);
        setVisibility(GONE);
    }

    public void show(ApiModels.Decoration d) {
        if (d == null) { reset(); return; }
        String url = (d.animationUrl != null && !d.animationUrl.isEmpty())
                ? d.animationUrl : d.imageUrl;
        show(url);
    }

    public void show(String rawUrl) {
        String url = Urls.mine(rawUrl);
        if (url == null || url.trim().isEmpty()) {
            reset();
            return;
        }

        // Skips the reload only when the same URL is already visible; a hidden view with that URL
        // is reloaded.
        if (url.equals(currentUrl) && getVisibility() == VISIBLE) return;

        final long myRequest = ++requestId;
        currentUrl = url;

        stopAnimation();
        // Cancels any pending Glide request aimed at this view, so a late static image cannot
        // overwrite the new content.
        Glide.with(getContext().getApplicationContext()).clear(this);
        setImageDrawable(null);

        if (!SvgaLoader.isSvga(url)) {
            setVisibility(VISIBLE);
            // SVG নিজস্ব লোডারে, বাকি সব Glide-এ
            if (SvgImage.isSvg(url)) {
                SvgImage.into(this, url, 0);
            } else {
                Glide.with(this).load(url)
                        .into(this);
            }
            return;
        }

        // A memory hit plays at once, without going through the loader's queue.
        SVGAVideoEntity mem = SvgaLoader.get(getContext()).fromMemory(url);
        if (mem != null) {
            play(mem);
            return;
        }

        SvgaLoader.get(getContext()).load(url, new SvgaLoader.Callback() {
            @Override public void onReady(SVGAVideoEntity entity) {
                // Stale result: requestId changed after this load started.
                if (myRequest != requestId) return;
                // A result that arrives while detached is kept without starting. resume() starts
                // it on reattach.
                if (!isAttachedToWindow()) {
                    setVideoItem(entity);
                    setVisibility(VISIBLE);
                    return;
                }
                play(entity);
            }
            @Override public void onFailed() {
                if (myRequest != requestId) return;
                reset();
            }
        });
    }

    private void play(SVGAVideoEntity entity) {
        setVideoItem(entity);
        setVisibility(VISIBLE);
        startAnimation();
    }

    public void reset() {
        // Invalidates pending SVGA callbacks, so a load that finishes after reset cannot make the
        // view visible again.
        requestId++;
        currentUrl = null;
        stopAnimation();
        Glide.with(getContext().getApplicationContext()).clear(this);
        setVideoItem(null);
        setImageDrawable(null);
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); resume(); }
    @Override protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        if (v == VISIBLE) resume(); else stopAnimation();
    }
    @Override public void onVisibilityAggregated(boolean aggr) {
        super.onVisibilityAggregated(aggr);
        if (aggr) resume(); else stopAnimation();
    }

    private void resume() {
        // Requires the view's own visibility, the window's visibility and a loaded drawable, so a
        // hidden or empty view never starts animating.
        if (getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE && getDrawable() != null) {
            startAnimation();
        }
    }
}
