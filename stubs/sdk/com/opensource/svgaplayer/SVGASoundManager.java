/*
 * Stand-in for com.opensource.svgaplayer.SVGASoundManager (SVGAPlayer): the player is not served
 * (it is a renderer). No sound is played here; once initialised it keeps the volumes set,
 * globally or per entity.
 */
package com.opensource.svgaplayer;

public final class SVGASoundManager {

    public static final SVGASoundManager INSTANCE = new SVGASoundManager();

    private boolean initialized;
    private float volume = 1f;

    private SVGASoundManager() {}

    public void init() {
        initialized = true;
    }

    /** With no entity the volume is the global one. */
    public void setVolume(float volume, SVGAVideoEntity entity) {
        if (!initialized) return;
        if (entity == null) this.volume = volume;
        else entity.volume = volume;
    }
}
