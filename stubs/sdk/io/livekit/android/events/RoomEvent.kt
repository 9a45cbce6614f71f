// Stand-in for io.livekit.android.events (LiveKit Android client): the room events, their
// listenable stream and its collect().
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T> internal constructor(val events: SharedFlow<T>)

suspend inline fun <T> EventListenable<T>.collect(crossinline action: suspend (T) -> Unit) {
    events.collect { action(it) }
}

/**
 * This stub has only two reasons, while the client's enum has more, such as a duplicate identity
 * or a server shutdown.
 */
enum class DisconnectReason { CLIENT_INITIATED, UNKNOWN_REASON }

sealed class RoomEvent(val room: Room) {
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class ConnectionQualityChanged(room: Room, val participant: Participant, val quality: ConnectionQuality) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?, val reason: DisconnectReason?) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantMetadataChanged(room: Room, val participant: Participant, val prevMetadata: String?) : RoomEvent(room)
    class ParticipantPermissionsChanged(
        room: Room, val participant: Participant, val newPermissions: ParticipantPermission?, val oldPermissions: ParticipantPermission?,
    ) : RoomEvent(room)
    class TrackPublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackUnpublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackMuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackUnmuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackSubscribed(
        room: Room, val track: Track, val publication: RemoteTrackPublication, val participant: RemoteParticipant,
    ) : RoomEvent(room)
    class TrackUnsubscribed(
        room: Room, val track: Track, val publication: RemoteTrackPublication, val participant: RemoteParticipant,
    ) : RoomEvent(room)
    class LocalTrackSubscribed(room: Room, val publication: LocalTrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent(room)
}
