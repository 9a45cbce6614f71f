// Stand-in for the participant value types of io.livekit.android.room.participant (LiveKit
// Android client): link quality, permissions and the publish defaults.
package io.livekit.android.room.participant

import io.livekit.android.room.track.VideoEncoding
import livekit.org.webrtc.RtpParameters

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

data class ParticipantPermission(val canPublish: Boolean, val canSubscribe: Boolean, val canPublishData: Boolean)

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = "vp8",
    val backupCodec: BackupVideoCodec? = null,
    val degradationPreference: RtpParameters.DegradationPreference? = null,
)

data class BackupVideoCodec(val codec: String = "vp8", val encoding: VideoEncoding? = null, val simulcast: Boolean = true)

data class AudioTrackPublishDefaults(val audioBitrate: Int? = null, val dtx: Boolean = true, val red: Boolean = true)
