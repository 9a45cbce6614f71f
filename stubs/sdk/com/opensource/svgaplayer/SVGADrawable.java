/*
 * Stand-in for com.opensource.svgaplayer.SVGADrawable (SVGAPlayer): the player is not served (it
 * is a renderer). The drawable an SVGAImageView shows for its entity; the art itself is not
 * rendered here, so it paints nothing.
 */
package com.opensource.svgaplayer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class SVGADrawable extends Drawable {

    final SVGAVideoEntity videoItem;

    SVGADrawable(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
