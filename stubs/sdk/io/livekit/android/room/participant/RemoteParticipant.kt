// Stand-in for io.livekit.android.room.participant.RemoteParticipant (LiveKit Android client): a
// room's view of another member of the channel, kept in step by the room.
package io.livekit.android.room.participant

import io.livekit.android.room.track.RemoteTrackPublication

class RemoteParticipant internal constructor(sid: Sid, identity: Identity?, name: String?) :
    Participant(sid, identity) {

    init {
        setInfo(sid, identity, name)
    }

    internal val remotePublications: MutableMap<String, RemoteTrackPublication>
        @Suppress("UNCHECKED_CAST") get() = publications as MutableMap<String, RemoteTrackPublication>

    internal fun updateMetadata(metadata: String?) = setMetadata(metadata)

    internal fun updatePermissions(permissions: ParticipantPermission?) = setPermissions(permissions)
}
