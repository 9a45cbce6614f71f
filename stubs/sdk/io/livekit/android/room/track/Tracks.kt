// Stand-in for the track types of io.livekit.android.room.track (LiveKit Android client): local
// and remote audio and video tracks and the option values they are made with. No media flows:
// a camera track's source gets no frames and a track's stats report is empty.
package io.livekit.android.room.track

import java.util.concurrent.TimeUnit
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource

abstract class Track internal constructor(val sid: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { CAMERA, MICROPHONE }

    fun getRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(TimeUnit.NANOSECONDS.toMicros(System.nanoTime()), emptyMap()))
    }
}

open class VideoTrack internal constructor(sid: String, rtcTrack: livekit.org.webrtc.VideoTrack) : Track(sid, Kind.VIDEO) {
    var rtcTrack: livekit.org.webrtc.VideoTrack = rtcTrack
        protected set

    fun addRenderer(renderer: VideoSink) = rtcTrack.addSink(renderer)

    fun removeRenderer(renderer: VideoSink) = rtcTrack.removeSink(renderer)
}

/** The camera track. Restarting it makes a new capture source and WebRTC track. */
class LocalVideoTrack internal constructor(sid: String, options: LocalVideoTrackOptions, source: VideoSource = VideoSource()) :
    VideoTrack(sid, livekit.org.webrtc.VideoTrack(sid, source)) {

    var options: LocalVideoTrackOptions = options
        private set
    var source: VideoSource = source
        private set
    var sender: RtpSender? = null
        internal set

    fun restartTrack(options: LocalVideoTrackOptions = this.options) {
        this.options = options
        source = VideoSource()
        rtcTrack = livekit.org.webrtc.VideoTrack(sid, source)
    }

    /**
     * Only the recorded position flips here (FRONT or null becomes BACK, BACK becomes FRONT) and
     * no capturer is touched, unlike LiveKit, whose track switches the live camera.
     */
    fun switchCamera() {
        val back = options.position == CameraPosition.BACK
        options = options.copy(position = if (back) CameraPosition.FRONT else CameraPosition.BACK)
    }
}

class LocalAudioTrack internal constructor(sid: String, val options: LocalAudioTrackOptions) : Track(sid, Kind.AUDIO)

class RemoteVideoTrack internal constructor(sid: String) : VideoTrack(sid, livekit.org.webrtc.VideoTrack(sid, null))

class RemoteAudioTrack internal constructor(sid: String) : Track(sid, Kind.AUDIO) {
    @Volatile
    private var volume = 1.0

    /**
     * The volume is only stored in this stub; LiveKit's remote audio track passes it on to its
     * WebRTC audio track.
     */
    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

enum class VideoQuality { LOW, MEDIUM, HIGH }

enum class DataPublishReliability { RELIABLE, LOSSY }

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

enum class VideoPreset169(val capture: VideoCaptureParameter, val encoding: VideoEncoding) {
    H360(VideoCaptureParameter(640, 360, 30), VideoEncoding(450_000, 30)),
    H540(VideoCaptureParameter(960, 540, 30), VideoEncoding(800_000, 30)),
    H720(VideoCaptureParameter(1280, 720, 30), VideoEncoding(1_700_000, 30)),
    H1080(VideoCaptureParameter(1920, 1080, 30), VideoEncoding(3_000_000, 30)),
    H1440(VideoCaptureParameter(2560, 1440, 30), VideoEncoding(5_000_000, 30)),
}

data class LocalVideoTrackOptions(
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoPreset169.H720.capture,
)

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
)
