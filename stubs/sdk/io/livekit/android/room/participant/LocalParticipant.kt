// Stand-in for io.livekit.android.room.participant.LocalParticipant (LiveKit Android client): the
// tracks this client publishes, with the capture and publish defaults they are made with, and
// its data messages. Publishing needs the token's canPublish grant; a disabled camera or
// microphone stays published, muted.
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoPreset169
import java.util.concurrent.atomic.AtomicInteger
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpSender

class LocalParticipant internal constructor(private val room: Room) : Participant(Sid(""), null) {

    var videoTrackCaptureDefaults: LocalVideoTrackOptions =
        room.options.videoTrackCaptureDefaults ?: LocalVideoTrackOptions()
    var videoTrackPublishDefaults: VideoTrackPublishDefaults =
        room.options.videoTrackPublishDefaults ?: VideoTrackPublishDefaults()
    var audioTrackCaptureDefaults: LocalAudioTrackOptions =
        room.options.audioTrackCaptureDefaults ?: LocalAudioTrackOptions()

    suspend fun setCameraEnabled(enabled: Boolean) = setSourceEnabled(Track.Source.CAMERA, enabled)

    suspend fun setMicrophoneEnabled(enabled: Boolean) = setSourceEnabled(Track.Source.MICROPHONE, enabled)

    private fun setSourceEnabled(source: Track.Source, enabled: Boolean) {
        val pub = publications.values.firstOrNull { it.source == source }
        if (pub != null) {
            if (pub.muted != enabled) return
            pub.muted = !enabled
            room.emit(if (enabled) RoomEvent.TrackUnmuted(room, pub, this) else RoomEvent.TrackMuted(room, pub, this))
            room.publishState()
            return
        }
        if (!enabled) return
        check(permissions?.canPublish != false) { "insufficient permissions to publish" }
        // Track sids come from a process-wide counter in this stub, while the client gets them
        // from the server when the track is published.
        val sid = "TR_" + nextSid.incrementAndGet()
        val track: Track = if (source == Track.Source.CAMERA) {
            LocalVideoTrack(sid, videoTrackCaptureDefaults).also { it.sender = RtpSender(sendParameters()) }
        } else {
            LocalAudioTrack(sid, audioTrackCaptureDefaults)
        }
        val published = LocalTrackPublication(sid, track.kind, source, track)
        publications[sid] = published
        room.emit(RoomEvent.TrackPublished(room, published, this))
        room.publishState()
    }

    /** One encoding at the publish bitrate, or three simulcast layers (quarter, half, full size). */
    private fun sendParameters(): RtpParameters {
        val d = videoTrackPublishDefaults
        val max = (d.videoEncoding ?: VideoPreset169.H720.encoding).maxBitrate
        val layers = if (d.simulcast) listOf("q" to 4.0, "h" to 2.0, "f" to 1.0) else listOf("f" to 1.0)
        val encodings = layers.map { (rid, scale) ->
            RtpParameters.Encoding(rid, true, scale).also { it.maxBitrateBps = (max / (scale * scale)).toInt() }
        }
        return RtpParameters(encodings, d.degradationPreference)
    }

    suspend fun unpublishTrack(track: Track) {
        val pub = publications.values.firstOrNull { it.track === track } ?: return
        publications.remove(pub.sid)
        room.emit(RoomEvent.TrackUnpublished(room, pub, this))
        room.publishState()
    }

    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        destinationIdentities: List<Identity> = emptyList(),
    ) {
        // The reliability argument is not used here, while the client sends over its reliable or
        // lossy data channel according to it.
        room.sendData(data, topic, destinationIdentities.map { it.value })
    }

    internal fun connected(sid: Sid, identity: Identity, name: String?, metadata: String?, permissions: ParticipantPermission) {
        setInfo(sid, identity, name)
        setMetadata(metadata)
        setPermissions(permissions)
        setConnectionQuality(ConnectionQuality.EXCELLENT)
    }

    internal fun disconnected() {
        publications.clear()
        setConnectionQuality(ConnectionQuality.UNKNOWN)
    }

    private companion object {
        val nextSid = AtomicInteger()
    }
}
