// Stand-in for io.agora.rtc2.IRtcEngineEventHandler (Agora RTC 4.x): the callbacks, all no-ops
// until overridden, and the value types they carry.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    /**
     * These value types keep only the fields listed, a few of those the library's classes of the
     * same names carry.
     */
    public static class RtcStats {
        public double cpuAppUsage, cpuTotalUsage;
        public int txKBitRate, rxKBitRate, txVideoKBitRate, rxVideoKBitRate, txAudioKBitRate, rxAudioKBitRate;
        public int lastmileDelay;
    }

    public static class LocalVideoStats {
        public int sentBitrate, encoderOutputFrameRate, targetBitrate, encodedFrameWidth, encodedFrameHeight;
    }

    public static class LocalAudioStats {
        public int sentBitrate;
    }

    public static class RemoteVideoStats {
        public int uid, receivedBitrate, decoderOutputFrameRate, width, height, frozenRate, rxStreamType;
    }

    public static class RemoteAudioStats {
        public int uid, receivedBitrate, audioLossRate, frozenRate, mosValue, jitterBufferDelay;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onFirstLocalAudioFramePublished(int elapsed) {}
    public void onAudioRouteChanged(int routing) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onRequestToken() {}
    public void onConnectionLost() {}
    public void onConnectionStateChanged(int state, int reason) {}
    public void onError(int err) {}
    public void onRtcStats(RtcStats stats) {}
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}
    public void onLocalVideoStats(Constants.VideoSourceType source, LocalVideoStats stats) {}
    public void onLocalAudioStats(LocalAudioStats stats) {}
    public void onRemoteVideoStats(RemoteVideoStats stats) {}
    public void onRemoteAudioStats(RemoteAudioStats stats) {}
}
