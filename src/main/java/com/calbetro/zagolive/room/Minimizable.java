package com.calbetro.zagolive.room;

/**
 * A room screen that can be minimized to a floating window.
 */
public interface Minimizable {
    /**
     * Minimize this screen to a floating window; returns whether it did.
     */
    boolean minimizeToFloatingWindow();
}
