// Stand-in for io.agora.rtc2.Constants (Agora RTC 4.x): the values the app passes and the stand-in
// reports.
package io.agora.rtc2;

/**
 * Only these codes and enum values are defined here; the library's Constants holds many more.
 */
public class Constants {
    public static final int ERR_OK = 0;
    public static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int RENDER_MODE_HIDDEN = 1;

    public static final int REMOTE_VIDEO_STATE_STOPPED = 0;
    public static final int REMOTE_VIDEO_STATE_DECODING = 2;
    public static final int REMOTE_AUDIO_STATE_STOPPED = 0;
    public static final int REMOTE_AUDIO_STATE_DECODING = 2;
    /** Reason of a remote audio or video state change: the sender muted or unmuted. */
    public static final int REMOTE_REASON_REMOTE_MUTED = 5;
    public static final int REMOTE_REASON_REMOTE_UNMUTED = 6;

    public static final int USER_OFFLINE_QUIT = 0;
    public static final int USER_OFFLINE_DROPPED = 1;
    public static final int USER_OFFLINE_BECOME_AUDIENCE = 2;

    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_RECONNECTING = 4;
    public static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    public static final int CONNECTION_CHANGED_INTERRUPTED = 2;
    public static final int CONNECTION_CHANGED_REJOIN_SUCCESS = 8;

    public static final int AUDIO_ROUTE_EARPIECE = 1;
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;

    public enum VideoSourceType { VIDEO_SOURCE_CAMERA_PRIMARY }

    public enum StreamFallbackOptions { STREAM_FALLBACK_OPTION_DISABLED, STREAM_FALLBACK_OPTION_AUDIO_ONLY }

    public enum VideoScenario { APPLICATION_SCENARIO_GENERAL, APPLICATION_SCENARIO_LIVESHOW }

    public enum VideoStreamType { VIDEO_STREAM_HIGH, VIDEO_STREAM_LOW }

    public enum SimulcastStreamMode { AUTO_SIMULCAST_STREAM, DISABLE_SIMULCAST_STREAM, ENABLE_SIMULCAST_STREAM }
}
