package com.calbetro.zagolive.utils;

import android.content.Context;

import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;

/** Gating for sending gifts in a room. */
public final class GiftAccess {

    private GiftAccess() {}

    /**
     * Whether the logged-in user may send gifts in a room.
     * Unknown (not loaded / no session) defaults to allowed.
     */
    public static boolean canSend(Context context) {
        // Reads only the cached profile; no network call is made here.
        ApiModels.MeResponse me = UserRepository.cached();
        if (me == null || me.account == null) return true;
        // A missing flag counts as allowed. Only an explicit false blocks sending.
        return me.account.canGiftInRoom == null || me.account.canGiftInRoom;
    }

}
