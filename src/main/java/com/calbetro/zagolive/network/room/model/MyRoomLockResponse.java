package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the caller already owns the room lock.
 */
public class MyRoomLockResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("has_lock")
    private boolean hasLock;

    public boolean getSuccess() { return success; }
    public boolean getHasLock() { return hasLock; }
}
