package com.calbetro.rtc

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack
import org.json.JSONObject

/** A remote participant — host, co-host or audience member. */
class AppRemoteUser internal constructor(private val p: RemoteParticipant) {

    /**
     * Empty string when the participant has no identity.
     */
    val uid: String get() = p.identity?.value ?: ""
    val displayName: String? get() = p.name
    val isSpeaking: Boolean get() = p.isSpeaking
    /**
     * A missing or unrecognised "role" value falls back to AUDIENCE.
     */
    val role: AppRole get() = when (parsed().optString("role")) {
        "host" -> AppRole.HOST
        "cohost" -> AppRole.COHOST
        else -> AppRole.AUDIENCE
    }
    /**
     * True only for the HOST and COHOST roles.
     */
    val isPublisher: Boolean get() = role != AppRole.AUDIENCE

    /** Custom attributes from the metadata, without `appId` and `role`. */
    val attributes: Map<String, Any?> get() {
        val json = parsed()
        return json.keys().asSequence()
            .filter { it != "appId" && it != "role" }
            .associateWith { json.opt(it) }
    }

    /** Metadata string, if any. */
    val metadata: String? get() = p.metadata

    // Parsed metadata, reused until the raw string changes.
    private var cachedRaw: String? = null
    private var cachedValue: JSONObject? = null

    private fun parsed(): JSONObject {
        val raw = p.metadata
        // Reuses the cache only while the raw string is unchanged; the first call always parses.
        cachedValue?.let { if (cachedRaw == raw) return it }
        val v = try {
            // Null, empty or malformed metadata gives an empty object instead of throwing.
            if (raw.isNullOrEmpty()) JSONObject() else JSONObject(raw)
        } catch (e: Exception) {
            JSONObject()
        }
        // Stores the raw string with its result so the next call can detect changes.
        cachedRaw = raw
        cachedValue = v
        return v
    }

    /** Whether the user currently has a video track. */
    val hasVideo: Boolean get() = videoTrack != null
    /** Whether the user's microphone is currently enabled. */
    val hasAudio: Boolean get() = p.isMicrophoneEnabled()

    /** Internal: the first published video track, if any. */
    internal val videoTrack: VideoTrack?
        get() = p.videoTrackPublications.firstNotNullOfOrNull { it.second as? VideoTrack }

    /** Internal: the underlying LiveKit participant. */
    internal val raw: RemoteParticipant get() = p

    /** True after the local listener has muted this participant's audio. */
    @Volatile
    var isMutedLocally: Boolean = false
        /**
         * Only code in this module can change it.
         */
        internal set
}
