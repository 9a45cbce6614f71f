/*
 * Holds four decoration slots, each an ActiveDecorItem that Gson reads from a snake_case JSON key;
 * every slot stays null when its key is missing. The class is Serializable, and plain getters and
 * setters give access to each slot.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActiveDecorations implements Serializable {
    @SerializedName("frame")
    private ActiveDecorItem frame;
    @SerializedName("vehicles")
    private ActiveDecorItem vehicles;
    /**
     * The JSON key chat_bubble maps to a field and accessors that keep the underscore, so
     * getChat_bubble and setChat_bubble are the names to call.
     */
    @SerializedName("chat_bubble")
    private ActiveDecorItem chat_bubble;
    @SerializedName("theme")
    private ActiveDecorItem theme;

    public ActiveDecorItem getFrame() { return frame; }
    public void setFrame(ActiveDecorItem frame) { this.frame = frame; }
    public ActiveDecorItem getVehicles() { return vehicles; }
    public void setVehicles(ActiveDecorItem vehicles) { this.vehicles = vehicles; }
    public ActiveDecorItem getChat_bubble() { return chat_bubble; }
    public void setChat_bubble(ActiveDecorItem chat_bubble) { this.chat_bubble = chat_bubble; }
    public ActiveDecorItem getTheme() { return theme; }
    public void setTheme(ActiveDecorItem theme) { this.theme = theme; }
}
