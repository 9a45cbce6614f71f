/*
 * Groups the JSON shapes for one-to-one calls: a Call with its status, billing fields, both
 * parties' faces and Agora info taken from RoomModels, plus small response wrappers for a call, a
 * hang-up and a can-call check. Status helpers on Call read the status string.
 */
package com.calbetro.zagolive.network.model;

/** 1:1 audio/video call models. */
public final class CallModels {
    private CallModels() {}

    public static class Face {
        public String id, name, avatarUrl;
        public Badge badge;
    }
    public static class Badge { public String imageUrl, animationUrl, category, assetType; }

    public static class Call {
        public String id;
        public String status;
        public String ratePerMin;
        public boolean iPay;
        public boolean outgoing;
        public int minutesBilled;
        public int peerUid;
        public String startedAt;
        public Face me, peer;
        public RoomModels.AgoraInfo agora;

        /**
         * Both checks compare exact uppercase strings, so a null or differently cased status makes
         * both false.
         */
        public boolean isRinging() { return "RINGING".equals(status); }
        public boolean isActive() { return "ACTIVE".equals(status); }
    }

    public static class CallResponse { public boolean success; public Call call; }

    public static class HangUpResponse { public boolean success; public String status; }

    /**
     * Has the same fields as ApiModels.CanCallResponse but is declared separately here.
     */
    public static class CanCall {
        public boolean success;
        public boolean canCall;
        public String reason;
        public String ratePerMin;
        public int affordableMinutes;
        public boolean iPay;
    }
}
