/*
 * Carries a device string and a free-text note as the two fields of a debug-flag report body.
 */
package com.calbetro.zagolive.network.model;

/**
 * Body of a debug-flag report.
 */
public class DebugFlagRequest {
    public String device;
    public String note;

    public DebugFlagRequest(String device, String note) {
        this.device = device;
        this.note = note;
    }
}
