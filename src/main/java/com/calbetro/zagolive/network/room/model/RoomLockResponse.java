/*
 * Gson reply with a success flag and the room-lock items on sale; data stays null when its key is
 * absent.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoomLockResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private List<RoomLock> data;

    public boolean getSuccess() { return success; }
    public List<RoomLock> getData() { return data; }
}
