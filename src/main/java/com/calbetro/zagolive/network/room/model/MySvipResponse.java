/*
 * Reports whether the user has an SVIP tier and, in data, the current tier, experience points and
 * next tier. Each tier is parsed as SvipTierModel.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class MySvipResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * hasSvip() has no "is" prefix; a missing key reads as false.
     */
    @SerializedName("has_svip")
    private boolean hasSvip;

    @SerializedName("data")
    private MySvipData data;

    // Getters
    public boolean isSuccess() { return success; }
    public boolean hasSvip() { return hasSvip; }
    public MySvipData getData() { return data; }

    public static class MySvipData {
        @SerializedName("current_svip")
        private SvipTierModel currentSvip;

        @SerializedName("current_exp")
        private int currentExp;

        /**
         * Null when the key is absent or JSON null; getNextSvip returns it unchanged.
         */
        @SerializedName("next_svip")
        private SvipTierModel nextSvip;

        public SvipTierModel getCurrentSvip() { return currentSvip; }
        public int getCurrentExp() { return currentExp; }
        public SvipTierModel getNextSvip() { return nextSvip; }
    }
}
