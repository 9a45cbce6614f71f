// Stand-in for the option classes of io.livekit.android (LiveKit Android client): RoomOptions,
// LiveKitOverrides, AudioOptions, AudioType and ConnectOptions.
package io.livekit.android

import android.media.AudioAttributes
import android.media.AudioManager
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoEncoderFactory
import livekit.org.webrtc.audio.JavaAudioDeviceModule

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

data class LiveKitOverrides(
    val videoEncoderFactory: VideoEncoderFactory? = null,
    val eglBase: EglBase? = null,
    val audioOptions: AudioOptions? = null,
)

data class AudioOptions(
    val audioOutputType: AudioType? = null,
    val audioHandler: AudioHandler? = null,
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
    val audioProcessorOptions: AudioProcessorOptions? = null,
)

/** How the room's audio plays out: audio mode, attributes and stream type. */
sealed class AudioType(val audioMode: Int, val audioAttributes: AudioAttributes, val audioStreamType: Int) {
    /**
     * The LiveKit client's AudioType also has a MediaAudioType for media playback, which this stub
     * does not have.
     */
    class CallAudioType : AudioType(
        AudioManager.MODE_IN_COMMUNICATION,
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        AudioManager.STREAM_VOICE_CALL,
    )

    class CustomAudioType(audioMode: Int, audioAttributes: AudioAttributes, audioStreamType: Int) :
        AudioType(audioMode, audioAttributes, audioStreamType)
}

data class ConnectOptions(
    val autoSubscribe: Boolean = true,
    val rtcConfig: PeerConnection.RTCConfiguration? = null,
)
