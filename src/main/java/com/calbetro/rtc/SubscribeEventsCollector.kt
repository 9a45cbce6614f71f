/*
 * Turns room events from the LiveKit SDK into callbacks on the app engine's event handler, and
 * keeps the engine's shared state in step as it goes. That state includes the users map, the view
 * lists, the first-frame set, the token timer, the mixer and the stats job. Remote participants
 * are mostly resolved through userFor, and the reconnect and disconnect paths clear the users map.
 * Data messages are routed first by topic and then by a JSON "type" field. Speaker levels are
 * throttled with a timestamp held in a Ref that the creator passes in, and events with no matching
 * branch fall through to a no-op.
 */
package com.calbetro.rtc

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * lastSpeakersAt holds the time in milliseconds of the last speaker-level report; it is a Ref so
 * the value persists between events and the creator can see it.
 */
class SubscribeEventsCollector(
    private val appEngine: AppEngine,
    private val lastSpeakersAt: Ref.LongRef
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.ParticipantConnected -> {
                // The joined participant is resolved to an engine user before notifying, and then
                // the audience is re-reported.
                appEngine.eventHandler?.onUserJoined(appEngine.userFor(value.participant))
                appEngine.eventHandler?.onAudienceChanged(appEngine.audience)
            }
            is RoomEvent.ParticipantDisconnected -> {
                // remove returns the removed user, so onUserLeft fires only when the identity was
                // in the map; the audience update fires either way.
                appEngine.users.remove(value.participant.identity?.value)?.also {
                    appEngine.eventHandler?.onUserLeft(it)
                }
                appEngine.eventHandler?.onAudienceChanged(appEngine.audience)
            }

            // ── role / permission changes ──
            is RoomEvent.ParticipantMetadataChanged -> {
                // Only a change on the local participant triggers handleRoleChange, but the
                // audience is re-reported for every participant's metadata change.
                if (value.participant == appEngine.room.localParticipant) appEngine.handleRoleChange()
                appEngine.eventHandler?.onAudienceChanged(appEngine.audience)
            }
            is RoomEvent.ParticipantPermissionsChanged -> {
                if (value.participant == appEngine.room.localParticipant) appEngine.handleRoleChange()
            }

            // ── tracks ──
            is RoomEvent.TrackSubscribed -> {
                val user = appEngine.userFor(value.participant)
                // Per-user mute applies ON RECEIVE (this track), whatever
                // the playback level is.
                val audio = (value.track as? RemoteAudioTrack)
                // Mute takes precedence over the playback level. A muted user gets volume 0; with
                // playbackVolume 50 the track gets 0.5; at 100 setVolume is skipped. For a
                // non-audio track, audio is null and both calls do nothing.
                if (user.isMutedLocally) {
                    audio?.setVolume(0.0)
                } else if (appEngine.playbackVolume != 100) {
                    audio?.setVolume(appEngine.playbackVolume / 100.0)
                }
                appEngine.eventHandler?.onTrackSubscribed(user)
                if (value.track is VideoTrack) {
                    // Both lists are copied with toList, so a view can add or remove itself during
                    // its callback without disturbing this loop.
                    for (view in appEngine.trackWaiters.toList()) view.trackArrived(appEngine, user)
                    for (view in appEngine.remoteViews.toList()) view.remoteTrackChanged(appEngine, user)
                    // add returns true only when the uid was not already in the set, so a
                    // FirstFrameSink is started only for a uid that is not yet present.
                    if (appEngine.firstFrameSeen.add(user.uid)) {
                        appEngine.FirstFrameSink(user.uid, value.track as VideoTrack).start()
                    }
                }
            }
            is RoomEvent.TrackPublished -> {
                // A local publication goes to the engine's local-video path. A remote one reports
                // the participant's whole current camera and microphone state, not just the track
                // that was published.
                if (value.participant == appEngine.room.localParticipant) {
                    appEngine.notifyLocalVideoChanged()
                } else {
                    (value.participant as? RemoteParticipant)?.let { rp ->
                        appEngine.eventHandler?.onUserMediaChanged(
                            appEngine.userFor(rp), rp.isCameraEnabled(), rp.isMicrophoneEnabled()
                        )
                    }
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                val participant = value.participant
                if (value.track is VideoTrack) {
                    // The user is looked up directly instead of through userFor, so an unsubscribe
                    // from a participant that is not in the map notifies no views.
                    val user = appEngine.users[participant.identity?.value]
                    if (user != null) {
                        for (view in appEngine.remoteViews.toList()) view.remoteTrackChanged(appEngine, user)
                    }
                }
            }
            // Camera/mic state changed → fire a consolidated media event.
            is RoomEvent.TrackUnpublished -> {
                (value.participant as? RemoteParticipant)?.let { rp ->
                    appEngine.eventHandler?.onUserMediaChanged(
                        appEngine.userFor(rp), rp.isCameraEnabled(), rp.isMicrophoneEnabled()
                    )
                }
            }
            is RoomEvent.TrackMuted -> {
                (value.participant as? RemoteParticipant)?.let { rp ->
                    appEngine.eventHandler?.onUserMediaChanged(
                        appEngine.userFor(rp), rp.isCameraEnabled(), rp.isMicrophoneEnabled()
                    )
                }
            }
            is RoomEvent.TrackUnmuted -> {
                if (value.participant == appEngine.room.localParticipant) {
                    appEngine.notifyLocalVideoChanged()
                } else {
                    (value.participant as? RemoteParticipant)?.let { rp ->
                        appEngine.eventHandler?.onUserMediaChanged(
                            appEngine.userFor(rp), rp.isCameraEnabled(), rp.isMicrophoneEnabled()
                        )
                    }
                }
            }
            is RoomEvent.LocalTrackSubscribed -> {
                // Only local video subscriptions affect the local view; other local subscriptions
                // are ignored.
                if (value.publication.track is VideoTrack) appEngine.notifyLocalVideoChanged()
            }

            // ── connection lifecycle ──
            // Reconnection progress is surfaced to the handler.
            is RoomEvent.Reconnecting -> {
                AppEngine.debug("reconnecting"); Diagnostics.reconnecting(); appEngine.eventHandler?.onReconnecting()
            }
            is RoomEvent.Reconnected -> {
                AppEngine.debug("reconnected")
                // Clear the stale map and rebuild it from the room's
                // current participants.
                appEngine.users.clear()
                // Clearing the map before seeding drops entries for participants who are no longer
                // in the room, and no onUserLeft is fired for them here.
                appEngine.seedExistingParticipants()
                appEngine.eventHandler?.onReconnected()
            }
            is RoomEvent.Disconnected -> {
                AppEngine.debug("disconnected reason=${value.reason?.name} error=${value.error}")
                Diagnostics.endSession("disconnected")
                // Tear down the refresh loop, fallback state, mixer and stats.
                appEngine.isJoined = false
                // The timer is cancelled and nulled so that a later join sees no leftover refresh
                // loop.
                appEngine.tokenTimer?.cancel(); appEngine.tokenTimer = null
                appEngine.resetFallbacks()
                appEngine.mixer.stop()
                appEngine.statsJob?.cancel()
                // The room is gone, so treat every remote as having left.
                for (gone in appEngine.users.values) appEngine.eventHandler?.onUserLeft(gone)
                appEngine.users.clear()
                appEngine.eventHandler?.onDisconnected(value.reason?.name)
            }

            is RoomEvent.DataReceived -> {
                // Internal-topic payloads go only to onInternalData and never reach the handler's
                // data callbacks.
                if (CodecHealth.isInternalTopic(value.topic)) {
                    // Consume internal-topic traffic — never surface.
                    appEngine.onInternalData(value.topic, value.data, value.participant)
                } else {
                    val rp = value.participant as? RemoteParticipant
                    val from = rp?.let { appEngine.userFor(it) }
                    // If the payload does not parse as a JSON object, json is null, so the when
                    // below takes the else branch and the raw bytes go to onDataReceived. from is
                    // null for senders that are not remote participants.
                    val json = try {
                        JSONObject(String(value.data, Charsets.UTF_8))
                    } catch (e: Exception) {
                        null
                    }
                    when (json?.optString("type")) {
                        "calbetro.message" -> appEngine.eventHandler?.onMessage(parseMessage(json, from))
                        "calbetro.gift" -> AppGiftEvent.tryParse(value.data)?.let {
                            appEngine.eventHandler?.onGiftReceived(it)
                        }
                        else -> appEngine.eventHandler?.onDataReceived(value.data, from)
                    }
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                // Active speaker ids are reported on every event; speakers without an identity are
                // left out.
                appEngine.eventHandler?.onActiveSpeakersChanged(value.speakers.mapNotNull { it.identity?.value })
                // Speaker levels are reported at most once per 300 ms, as
                // received, clamped to 0..1.
                val now = System.currentTimeMillis()
                // For example, with the last report at 1000, an event at 1250 is skipped and an
                // event at 1300 is reported and becomes the new mark.
                if (now - lastSpeakersAt.element >= 300L) {
                    lastSpeakersAt.element = now
                    appEngine.eventHandler?.onSpeakerLevels(value.speakers.mapNotNull { sp ->
                        sp.identity?.value?.let {
                            // Levels outside the range are clamped, so 1.3 becomes 1.0 and -0.2
                            // becomes 0.
                            AppSpeaker(
                                it,
                                sp.audioLevel.coerceIn(0f, 1f)
                            )
                        }
                    })
                }
            }
            // Per-participant connection quality from the SDK; the local
            // participant is skipped.
            is RoomEvent.ConnectionQualityChanged -> {
                val uid = value.participant.identity?.value
                if (uid != null && value.participant != appEngine.room.localParticipant) {
                    // qualityOf converts the SDK's quality value before it is passed to the
                    // handler.
                    appEngine.eventHandler?.onNetworkQuality(uid, appEngine.qualityOf(value.quality))
                }
            }
            else -> Unit
        }
    }
}
