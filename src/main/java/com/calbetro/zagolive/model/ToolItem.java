package com.calbetro.zagolive.model;

/** Tool item: icon resource, label and action id. */
public class ToolItem {
    public final int iconRes;
    public final String label;
    public final String actionId;

    public ToolItem(int iconRes, String label, String actionId) {
        this.iconRes = iconRes;
        this.label = label;
        this.actionId = actionId;
    }
}
