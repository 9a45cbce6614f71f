/*
 * Stand-in for com.opensource.svgaplayer.SVGAVideoEntity (SVGAPlayer): the player is not served
 * (it is a renderer). A parsed animation: its size (0x0 here, the file's contents are not
 * decoded) and its length in frames at a frame rate.
 */
package com.opensource.svgaplayer;

public class SVGAVideoEntity {

    final int fps;
    final int frames;
    private final Size videoSize;
    /** Set by SVGASoundManager. */
    float volume = 1f;

    SVGAVideoEntity(double width, double height, int fps, int frames) {
        this.videoSize = new Size(width, height);
        this.fps = fps;
        this.frames = frames;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public static final class Size {

        private final double width;
        private final double height;

        Size(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }
    }
}
