package com.calbetro.rtc

import android.content.Context
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.RTCStatsReport

class AppEngine(context: Context, internal val eventHandler: AppEventHandler?, private val options: AppEngineOptions) {
    // ---- Core ----
    private val scope: kotlinx.coroutines.CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    @Volatile internal var isJoined = false
    internal val room: Room
    private var eventsJob: Job? = null

    // ---- Music ----
    internal val mixer: MusicMixer
    private var micWanted = false

    // ---- Stats / fallback ----
    private var subscribeFallback: AppFallbackOption
    private var publishFallback: AppFallbackOption
    private val downlinkPolicy: FallbackPolicy
    private val uplinkPolicy: FallbackPolicy
    private var latencyFallback = false  // we set subscribeFallback due to audienceLatency

    // ---- Seat / token ----
    private var lastRole: AppRole? = null
    private var lastCanPublish: Boolean? = null
    @Volatile internal var joinToken: String? = null
    internal var tokenTimer: Job? = null

    /**
     * Suspends until the stats callback fires. If the request itself throws, the caller gets null
     * instead of the exception.
     */
    private suspend fun rtcStats(publisher: Boolean): RTCStatsReport? =
        suspendCancellableCoroutine { cont ->
            try {
                if (publisher) room.getPublisherRTCStats { cont.resume(it) }
                else room.getSubscriberRTCStats { cont.resume(it) }
            } catch (_: Throwable) {
                cont.resume(null) { }
            }
        }

    // ---- Events ----

    private fun qualityOf(q: ConnectionQuality): AppNetworkQuality = when (q) {
        ConnectionQuality.EXCELLENT -> AppNetworkQuality.EXCELLENT
        ConnectionQuality.GOOD -> AppNetworkQuality.GOOD
        ConnectionQuality.POOR -> AppNetworkQuality.POOR
        ConnectionQuality.LOST -> AppNetworkQuality.LOST
        else -> AppNetworkQuality.UNKNOWN
    }

    private fun subscribeEvents() {
        // Cancelled first so only one collector ever handles room events.
        eventsJob?.cancel()
        eventsJob = scope.launch {
            var lastSpeakersAt = 0L
            room.events.collect { ev ->
                when (ev) {
                    is RoomEvent.ActiveSpeakersChanged -> {
                        val now = System.currentTimeMillis()
                        // Throttles speaker updates to at most one per 700 ms. Events at 0, 300
                        // and 800 ms deliver only the 0 and 800 ms ones.
                        if (now - lastSpeakersAt >= 700L) {
                            lastSpeakersAt = now
                            // Recomputes the token warning delay from the current time at the same
                            // throttled rate.
                            joinToken?.let { armTokenTimer(it) }
                            eventHandler?.onActiveSpeakersChanged(ev.speakers.map { it.identity?.value ?: it.sid.value })
                        }
                    }
                    is RoomEvent.ConnectionQualityChanged -> {
                        val p = ev.participant
                        // For the local participant, this passes its own quality plus EXCELLENT.
                        // For a remote participant, it passes that participant's stored quality
                        // plus the raw quality from the event.
                        eventHandler?.onNetworkQuality(
                            if (p is LocalParticipant) qualityOf(ev.quality) else qualityOf(p.connectionQuality),
                            if (p is LocalParticipant) ConnectionQuality.EXCELLENT else ev.quality,
                        )
                    }
                    is RoomEvent.Disconnected -> {
                        // Cleared before the callbacks so a pending token timer that fires later
                        // sees the session as left.
                        isJoined = false
                        tokenTimer?.cancel(); tokenTimer = null
                        Diagnostics.markDisconnected()
                        eventHandler?.onError(AppRtcException(AppErrorCode.RECONNECT_FAILED, "disconnected"))
                        eventHandler?.onLeaveSeat()
                        eventHandler?.onAudienceReceived()
                    }
                    is RoomEvent.Reconnecting -> Diagnostics.markReconnecting()
                    is RoomEvent.Reconnected -> {
                        Diagnostics.markReconnected()
                        // Permissions may differ after a reconnect, so the seat is re-applied
                        // before reporting it.
                        handleRoleChange()
                        eventHandler?.onReconnected()
                    }
                    is RoomEvent.ParticipantConnected -> {
                        eventHandler?.onPublisherJoined(ev.participant.identity?.value ?: ev.participant.sid.value)
                    }
                    is RoomEvent.ParticipantDisconnected -> {
                        eventHandler?.onPublisherLeft(ev.participant.identity?.value ?: ev.participant.sid.value)
                    }
                    else -> Unit
                }
            }
        }
    }

    // ---- Role / seat ----

    /** Event-driven seat application. No polling, no room.refresh(). */
    private suspend fun handleRoleChange() {
        val role = currentRole
        // With no permissions reported, every role except AUDIENCE is treated as able to publish.
        val canPublish = room.localParticipant.permissions?.canPublish ?: (role != AppRole.AUDIENCE)
        // Nothing runs when neither role nor publish permission changed. A permission change alone
        // still toggles the microphone but does not fire onRoleChanged.
        if (role == lastRole && canPublish == lastCanPublish) return
        val roleChanged = role != lastRole
        // Recorded before the side effects, so a failure below is not retried for the same state.
        lastRole = role; lastCanPublish = canPublish

        if (role == AppRole.AUDIENCE || !canPublish) {
            // Stop music and disable the microphone.
            mixer.stop()
            // The mixer's mute flag is reset in both branches. Audio is cut by disabling the
            // microphone instead.
            mixer.setMicMuted(false)
            micWanted = false
            // Seats are audio-only: the camera is disabled along with the microphone.
            try {
                // Any failure here is swallowed, and a throw skips the camera call.
                room.localParticipant.setMicrophoneEnabled(false)
                room.localParticipant.setCameraEnabled(false)
            } catch (_: Throwable) {}
        } else {
            // Host/co-host: open microphone immediately.
            micWanted = true
            mixer.setMicMuted(false)
            try { room.localParticipant.setMicrophoneEnabled(true) }
            catch (t: Throwable) { eventHandler?.onError(t) }
        }

        // Audience gets the latency-driven subscribe fallback; publishers drop it.
        applyAudienceLatency(role == AppRole.AUDIENCE || !canPublish)
        debug("seat role=$role canPublish=$canPublish")
        if (roleChanged) eventHandler?.onRoleChanged(role)
    }

    // ---- Token lifecycle ----

    private fun armTokenTimer(token: String) {
        tokenTimer?.cancel()
        // A null delay leaves no timer armed, because the previous one was already cancelled.
        val delayMs = TokenExpiry.warnDelayMs(token, System.currentTimeMillis()) ?: return
        tokenTimer = scope.launch {
            // A warning point already in the past fires at once.
            delay(delayMs.coerceAtLeast(0L))
            // Checked at fire time because a leave can happen during the delay.
            if (isJoined) {
                eventHandler?.onTokenWillExpire()
                if (TokenExpiry.isExpired(token, System.currentTimeMillis())) {
                    eventHandler?.onTokenExpired()
                }
            }
        }
    }

    fun renewToken(token: String) {
        // A blank token is ignored and the previous one is kept.
        if (token.isBlank()) return
        joinToken = token
        Diagnostics.updateToken(token)
        // While not joined, the token is only stored.
        if (isJoined) armTokenTimer(token)
        debug("join token renewed")
    }

    // ---- Fallback ----

    /**
     * Subscriber-side (downlink) fallback — config only. Applied from the stats tick.
     */
    fun setRemoteSubscribeFallback(option: AppFallbackOption) {
        latencyFallback = false  // explicit choice overrides the audience-latency default
        setSubscribeFallback(option)
    }

    /**
     * Seat-latency strategy: audience under STANDARD gets VIDEO_LOW_QUALITY when no subscribe
     * fallback is set; otherwise a fallback set by this strategy is cleared.
     */
    private fun applyAudienceLatency(isAudience: Boolean) {
        val want = isAudience && options.audienceLatency == AppAudienceLatency.STANDARD
        // Only fills an empty slot. latencyFallback marks the slot as owned by this strategy, so
        // an explicit choice is never cleared below.
        if (want && subscribeFallback == AppFallbackOption.NONE) {
            setSubscribeFallback(AppFallbackOption.VIDEO_LOW_QUALITY)
            latencyFallback = true
        } else if (!want && latencyFallback) {
            setSubscribeFallback(AppFallbackOption.NONE)
            latencyFallback = false
        }
    }

    private fun setSubscribeFallback(option: AppFallbackOption) {
        if (option == subscribeFallback) return
        // Degradation from the old option is undone first, and the policy restarts its sampling
        // from scratch.
        if (downlinkPolicy.active) restoreSubscribe()
        downlinkPolicy.reset()
        subscribeFallback = option
    }

    fun setLocalPublishFallback(option: AppFallbackOption) {
        if (option == publishFallback) return
        // Restoring suspends, so it runs later. The new option is already stored by the time it
        // completes.
        if (uplinkPolicy.active) launchSafely { restorePublish() }
        uplinkPolicy.reset()
        publishFallback = option
    }

    private fun applyFallbacks(stats: AppStats) {
        val now = System.currentTimeMillis()
        // NONE disables sampling for this side entirely.
        if (subscribeFallback != AppFallbackOption.NONE) {
            // true means enter fallback, false means leave it, and null means no transition.
            when (downlinkPolicy.onSample(
                now,
                FallbackPolicy.isPoor(stats.quality, stats.downloadLoss),
                FallbackPolicy.isGood(stats.quality, stats.downloadLoss),
            )) {
                true -> {
                    debug("fallback subscribe -> $subscribeFallback")
                    // The first argument is false for the subscribe side and true for the publish
                    // side.
                    eventHandler?.onFallbackStateChanged(false, subscribeFallback)
                }
                false -> {
                    restoreSubscribe()
                    debug("fallback subscribe restored")
                    eventHandler?.onFallbackStateChanged(false, AppFallbackOption.NONE)
                }
                else -> Unit
            }
            if (downlinkPolicy.active) applySubscribeFallback() // per-tick fixed-point enforcement
        }
        if (publishFallback != AppFallbackOption.NONE) {
            when (uplinkPolicy.onSample(
                now,
                FallbackPolicy.isPoor(stats.quality, stats.uploadLoss),
                FallbackPolicy.isGood(stats.quality, stats.uploadLoss),
            )) {
                true -> launchSafely {
                    applyPublishFallback()
                    debug("fallback publish -> $publishFallback")
                    eventHandler?.onFallbackStateChanged(true, publishFallback)
                }
                false -> launchSafely {
                    restorePublish()
                    debug("fallback publish restored")
                    eventHandler?.onFallbackStateChanged(true, AppFallbackOption.NONE)
                }
                else -> Unit
            }
        }
    }
}
