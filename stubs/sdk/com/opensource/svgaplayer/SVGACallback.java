/*
 * Stand-in for com.opensource.svgaplayer.SVGACallback (SVGAPlayer): the player is not served (it
 * is a renderer). What SVGAImageView reports while it plays.
 */
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onPause();
    void onFinished();
    void onRepeat();
    void onStep(int frame, double percentage);
}
