// Stand-in for io.livekit.android.room.Room (LiveKit Android client): one connection to a room,
// met in the in-process registry stubs.sdk.Channels under the room named by the token. The token
// is a JWT taken as given: its claims name the identity (sub), display name (name), metadata and
// the grant (video.room, video.canPublish). Other members appear as remote participants, their
// published tracks as remote publications (subscribed on their own with autoSubscribe), and
// their data as DataReceived events. Events come through [events] as the client's would.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.yield
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject
import stubs.sdk.Channels

class Room internal constructor(
    context: Context,
    internal val options: RoomOptions,
    private val overrides: LiveKitOverrides,
) : Channels.Member {

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable(flow)

    private val eglBase: EglBase = overrides.eglBase ?: EglBase.create()
    /** The audio device as the app's customizer sets it up (effects, buffer callback); no audio runs. */
    private val audioDevice = JavaAudioDeviceModule.Builder()
        .also { overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(it) }

    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes

    var name: String? = null
        private set
    private var channel: String? = null
    private var autoSubscribe = true

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        // The handshake goes over the network, so the caller's other work runs first.
        yield()
        // The url is only logged and the token payload is only decoded here, while the client
        // sends the token to the server, which checks it before the join.
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8))
        }.getOrElse { throw IllegalArgumentException("invalid token: not a JWT") }
        val grant = claims.optJSONObject("video")
        val roomName = grant?.optString("room").orEmpty()
        val identity = claims.optString("sub")
        require(roomName.isNotEmpty() && identity.isNotEmpty()) { "invalid token: no room grant or identity" }
        autoSubscribe = options.autoSubscribe
        name = roomName
        // The participant sid is built here from the identity, while the client takes the sid the
        // server assigns.
        localParticipant.connected(
            Participant.Sid("PA_" + identity), Participant.Identity(identity),
            claims.optString("name").ifEmpty { null }, claims.optString("metadata").ifEmpty { null },
            ParticipantPermission(grant!!.optBoolean("canPublish", true), true, true),
        )
        val key = "livekit/$roomName"
        channel = key
        overrides.audioOptions?.audioHandler?.start()
        LiveKit.log("connected to $roomName at $url as $identity")
        for (other in Channels.join(key, this)) sync(other as Room, announce = false)
    }

    fun disconnect() {
        val key = channel ?: return
        leave(key)
        emit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    private fun leave(key: String) {
        channel = null
        Channels.leave(key, this)
        remotes.clear()
        localParticipant.disconnected()
        overrides.audioOptions?.audioHandler?.stop()
    }

    fun release() {
        disconnect()
        // A context the app handed in is the app's to release.
        if (overrides.eglBase == null) eglBase.release()
    }

    /** No media flows, so the transport's stats report is empty. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(emptyReport())

    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(emptyReport())

    private fun emptyReport() = RTCStatsReport(TimeUnit.NANOSECONDS.toMicros(System.nanoTime()), emptyMap())

    fun initVideoRenderer(renderer: TextureViewRenderer) = renderer.init(eglBase.eglBaseContext)

    internal fun publishState() {
        channel?.let { Channels.changed(it, this) }
    }

    internal fun sendData(data: ByteArray, topic: String?, to: List<String>) {
        val key = checkNotNull(channel) { "not connected" }
        Channels.send(key, this, topic, data, to)
    }

    // ---- registry

    override fun id(): String = localParticipant.identity?.value.orEmpty()

    override fun joined(other: Channels.Member) = sync(other as Room, announce = true)

    override fun changed(other: Channels.Member) = sync(other as Room, announce = true)

    override fun left(other: Channels.Member) {
        val rp = remotes.remove(Participant.Identity(other.id())) ?: return
        for (pub in rp.remotePublications.values) {
            val track = pub.track ?: continue
            emit(RoomEvent.TrackUnsubscribed(this, track, pub, rp))
        }
        emit(RoomEvent.ParticipantDisconnected(this, rp))
    }

    override fun received(from: Channels.Member, topic: String?, data: ByteArray) {
        emit(RoomEvent.DataReceived(this, data, remotes[Participant.Identity(from.id())], topic))
    }

    override fun dropped(recovered: Boolean) {
        emit(RoomEvent.Reconnecting(this))
        if (recovered) {
            emit(RoomEvent.Reconnected(this))
            return
        }
        leave(channel ?: return)
        emit(RoomEvent.Disconnected(this, Exception("connection lost"), DisconnectReason.UNKNOWN_REASON))
    }

    /** Brings the mirror of [other] in step with its local participant, announcing the changes. */
    private fun sync(other: Room, announce: Boolean) {
        val peer = other.localParticipant
        val identity = peer.identity ?: return
        var rp = remotes[identity]
        if (rp == null) {
            rp = RemoteParticipant(peer.sid, identity, peer.name)
            remotes[identity] = rp
            if (announce) emit(RoomEvent.ParticipantConnected(this, rp))
        }
        val prevMetadata = rp.metadata
        if (rp.updateMetadata(peer.metadata) && announce) emit(RoomEvent.ParticipantMetadataChanged(this, rp, prevMetadata))
        val prevPermissions = rp.permissions
        if (rp.updatePermissions(peer.permissions) && announce) {
            emit(RoomEvent.ParticipantPermissionsChanged(this, rp, peer.permissions, prevPermissions))
        }
        val published = peer.trackPublications
        for ((sid, pub) in rp.remotePublications.toMap()) {
            if (sid in published) continue
            rp.remotePublications.remove(sid)
            pub.track?.let { emit(RoomEvent.TrackUnsubscribed(this, it, pub, rp)) }
            emit(RoomEvent.TrackUnpublished(this, pub, rp))
        }
        for ((sid, source) in published) {
            val mine = rp.remotePublications[sid]
            if (mine == null) {
                val pub = RemoteTrackPublication(sid, source.kind, source.source,
                    options.adaptiveStream && source.kind == Track.Kind.VIDEO) { subscriptionChanged(rp, it, other) }
                pub.muted = source.muted
                rp.remotePublications[sid] = pub
                if (announce) emit(RoomEvent.TrackPublished(this, pub, rp))
                if (autoSubscribe) {
                    if (announce) pub.subscribed = true else subscribeSilently(pub)
                }
            } else if (mine.muted != source.muted) {
                mine.muted = source.muted
                emit(if (source.muted) RoomEvent.TrackMuted(this, mine, rp) else RoomEvent.TrackUnmuted(this, mine, rp))
            }
        }
    }

    /** Members already in the room at connect come subscribed, without events. */
    private fun subscribeSilently(pub: RemoteTrackPublication) {
        // Tracks of members already in the room get no TrackSubscribed event here, while the
        // client emits TrackSubscribed as each subscribed track arrives, including for members
        // present at connect.
        pub.track = newTrack(pub)
        pub.subscribed = true
    }

    private fun newTrack(pub: RemoteTrackPublication): Track =
        if (pub.kind == Track.Kind.VIDEO) RemoteVideoTrack(pub.sid) else RemoteAudioTrack(pub.sid)

    private fun subscriptionChanged(rp: RemoteParticipant, pub: RemoteTrackPublication, publisher: Room) {
        if (!pub.subscribed) {
            val track = pub.track ?: return
            pub.track = null
            emit(RoomEvent.TrackUnsubscribed(this, track, pub, rp))
            return
        }
        if (pub.track != null) return
        val track = newTrack(pub)
        pub.track = track
        emit(RoomEvent.TrackSubscribed(this, track, pub, rp))
        publisher.subscribedBy(localParticipant.identity, pub.sid)
    }

    /** Tells the publisher that a member subscribed to its track. */
    private fun subscribedBy(identity: Participant.Identity?, sid: String) {
        val pub = localParticipant.trackPublications[sid] as? LocalTrackPublication ?: return
        val by = remotes[identity] ?: return
        emit(RoomEvent.LocalTrackSubscribed(this, pub, by))
    }
}
