package com.calbetro.rtc

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoTrack
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppEngine private constructor(
    internal val room: Room,
    private val options: AppEngineOptions,
) {

    private val scope: CoroutineScope = MainScope()

    @Volatile
    private var isJoined = false

    private var joinStartedAt = 0L

    internal val users = LinkedHashMap<String, AppRemoteUser>()
    internal val mixer = MusicMixer()
    internal val trackWaiters = LinkedHashSet<AppVideoView>()
    private var micWanted = false

    // Data sent before joining; only the newest 50 frames are kept.
    private val pendingData = ArrayDeque<Pair<ByteArray, Boolean>>()
    private val videoDisabled = HashSet<String>()

    private val stallSince = HashMap<String, Long>()
    private val lastRecovery = HashMap<String, Long>()

    // Resubscribes to visible remote video that has stayed at 0 fps for more than 4s,
    // at most once every 15s per user.
    private fun watchStalls(remote: List<AppRemoteStats>) {
        if (!options.autoRecoverStalledVideo) return

        val now = System.currentTimeMillis()
        val shownIds = remoteViews.filter { it.isShown }.mapNotNull { it.boundUid }.toSet()
        for (user in users.values) {
            val uid = user.uid
            val published = user.raw.videoTrackPublications.firstOrNull()?.first as? RemoteTrackPublication
            val shouldPlay = published != null &&
                !published.muted &&
                uid in shownIds &&
                uid !in videoDisabled
            // A user with no stats entry is counted as 0 fps.
            val fps = remote.firstOrNull { it.uid == uid }?.videoFps ?: 0
            // A user who should not be playing, or who is showing frames, has its stall timer
            // cleared, so 0 fps must be continuous to trigger recovery.
            if (!shouldPlay || fps > 0) {
                stallSince.remove(uid)
                continue
            }
            val since = stallSince.getOrPut(uid) { now }
            // The stall must last more than 4s: first 0 fps seen at t=10.0s, the earliest
            // resubscribe is after t=14.0s.
            if (now - since <= 4_000) continue
            val last = lastRecovery[uid] ?: 0L
            // A missing entry counts as 0, so the first recovery for a user is not delayed; later
            // ones are spaced at least 15s apart.
            if (now - last < 15_000) continue
            lastRecovery[uid] = now
            debug("video stalled uid=$uid 0fps for ${(now - since) / 1000}s; resubscribing")
            resubscribe(uid)
        }
    }

    internal val localViews = LinkedHashSet<AppVideoView>()
    internal val remoteViews = LinkedHashSet<AppVideoView>()

    @JvmOverloads
    fun playMusic(path: String, loops: Int = 1, startMs: Int = 0) {
        if (!micWanted) {
            // Without a requested mic, the microphone is still enabled with mixer.micMuted set.
            launchSafely {
                mixer.micMuted = true
                if (!room.localParticipant.isMicrophoneEnabled()) {
                    room.localParticipant.setMicrophoneEnabled(true)
                }
            }
        }
        mixer.play(path, loops, startMs)
    }

    fun pauseMusic() = mixer.pause()

    fun resumeMusic() = mixer.resume()

    fun stopMusic() {
        mixer.stop()
        afterMusicEnded()
    }

    fun seekMusic(ms: Int) = mixer.seek(ms)

    val musicPosition: Int get() = mixer.position

    val musicDuration: Int get() = mixer.duration

    val musicState: AppMusicState get() = mixer.currentState

    fun setMusicVolume(playout: Int, publish: Int) {
        // Both volumes are clamped to 0..400; out-of-range values are not rejected.
        mixer.playoutVolume = playout.coerceIn(0, 400)
        mixer.publishVolume = publish.coerceIn(0, 400)
    }

    @JvmOverloads
    fun sendMessage(
        text: String? = null,
        data: Map<String, Any?>? = null,
        reliable: Boolean = true,
    ): AppMessage {
        // Throws IllegalArgumentException when both are null.
        require(text != null || data != null) { "sendMessage needs text or data" }
        val msg = AppMessage(id = newMessageId(), text = text, data = data)
        val json = JSONObject().apply {
            put("type", "calbetro.message")
            put("id", msg.id)
            if (text != null) put("text", text)
            if (data != null) put("data", JSONObject(data))
            put("sentAt", isoInstant(msg.sentAt))
        }
        sendData(
            data = json.toString().toByteArray(Charsets.UTF_8),
            reliable = reliable,
        )
        return msg
    }

    @JvmOverloads
    fun sendData(data: ByteArray, reliable: Boolean = true) {
        if (!isJoined) {
            synchronized(pendingData) {
                // When full, the oldest frame is dropped to make room, so the queue never exceeds
                // 50.
                if (pendingData.size >= 50) pendingData.removeFirst()
                pendingData.addLast(data to reliable)
            }
            return
        }
        launchSafely { publish(data, reliable) }
    }

    private suspend fun publish(data: ByteArray, reliable: Boolean) {
        room.localParticipant.publishData(
            data = data,
            reliability = if (reliable) DataPublishReliability.RELIABLE else DataPublishReliability.LOSSY,
        )
    }

    private fun flushPending() {
        // The queue is snapshotted and cleared under the lock; publishing happens outside it.
        val queued = synchronized(pendingData) {
            val list = pendingData.toList()
            pendingData.clear()
            list
        }
        queued.forEach { (data, reliable) ->
            launchSafely { publish(data, reliable) }
        }
    }

    /**
     * Every Throwable, including cancellation, is only logged; callers never see the failure.
     */
    private fun launchSafely(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Throwable) {
                debug("op failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    private fun onMain(block: () -> Unit) {
        scope.launch { block() }
    }

    /**
     * An empty string when the participant has no identity.
     */
    val localUid: String get() = room.localParticipant.identity?.value ?: ""

    val channelName: String get() = room.name ?: ""

    val remoteUsers: List<AppRemoteUser> get() = users.values.toList()

    val audience: List<AppRemoteUser> get() = users.values.filter { !it.isPublisher }

    val audienceCount: Int get() = users.values.count { !it.isPublisher }

    val hosts: List<AppRemoteUser> get() = users.values.filter { it.isPublisher }

    val hasLocalVideo: Boolean get() = localVideoTrack != null

    fun getUser(uid: String): AppRemoteUser? = users[uid]

    internal val raw: Room get() = room

    internal val localVideoTrack: VideoTrack?
        get() =
            room.localParticipant.videoTrackPublications
                .asSequence()
                .map { it.second }
                .filterIsInstance<VideoTrack>()
                .firstOrNull()

    internal val localCameraIsFront: Boolean
        get() {
            val track = localVideoTrack as? LocalVideoTrack
            // No track, or no camera position, counts as front.
            return track?.options?.position != CameraPosition.BACK
        }

    internal fun initRenderer(renderer: TextureViewRenderer) {
        room.initVideoRenderer(renderer)
    }

    private fun elapsedSinceJoin(): Long =
        if (joinStartedAt == 0L) 0L else System.currentTimeMillis() - joinStartedAt

    private var lastLocalTrack: VideoTrack? = null
    private var lastLocalRtc: livekit.org.webrtc.VideoTrack? = null

    internal fun notifyLocalVideoChanged() {
        val track = localVideoTrack
        // A failure reading rtcTrack is treated as no track.
        val rtc = runCatching { track?.rtcTrack }.getOrNull()
        // Compares by identity on both the wrapper and its rtc track, so a new underlying track
        // under the same wrapper still counts as a change.
        val changed = track !== lastLocalTrack || rtc !== lastLocalRtc
        lastLocalTrack = track
        lastLocalRtc = rtc
        applyVideoProcessor()
        // Copies are iterated so callbacks can add or remove views without breaking the loop.
        localViews.toList().forEach { it.refreshLocal(this) }
        trackWaiters.toList().forEach { it.localTrackArrived(this) }
        // Views are refreshed on every call, but the action is posted only when the track actually
        // changed.
        if (changed) onMain { notifyLocalVideoChangedAction(this) }
    }

}
