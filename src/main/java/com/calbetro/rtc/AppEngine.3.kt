package com.calbetro.rtc

import android.content.Context
import android.os.Build
import android.util.Log
import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import java.util.ArrayDeque
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection

class AppEngine {

    // --- Callbacks -------------------------------------------------------

    private var eventHandler: AppEventHandler? = null

    /**
     * Volatile because it is read outside the coroutine that sets it.
     */
    @Volatile
    var isJoined = false
        private set

    var proxyState: AppProxyState? = null
        private set

    // --- Internal --------------------------------------------------------

    private lateinit var appContext: Context
    private lateinit var options: AppEngineOptions
    private lateinit var scope: CoroutineScope

    private lateinit var room: Room
    private lateinit var mixer: MusicMixer
    private val users = LinkedHashMap<String, AppRemoteUser>()

    private var eventsJob: Job? = null
    private var statsJob: Job? = null
    /** Token of the current join. */
    @Volatile private var joinToken: String? = null
    /** Token lifecycle timer, armed on every join. */
    private var tokenTimer: Job? = null

    /**
     * Each entry holds a payload and a flag; the queue is flushed after onJoined and emptied on
     * leave.
     */
    private val pendingData = ArrayDeque<Pair<ByteArray, Boolean>>()

    /** Role and publish permission seen at the last join. */
    private var lastRole: AppRole? = null
    private var lastCanPublish: Boolean? = null

    /**
     * Join lifecycle telemetry: when the join started and which keys already reported
     * their first frame (report-once semantics, cleared on every [joinChannel]).
     */
    private var joinStartedAt = 0L
    internal val firstFrameSeen = HashSet<String>()

    // --- Join ------------------------------------------------------------

    /** Joins a channel. */
    suspend fun joinChannel(
        token: String,
        wsUrl: String,
        options: AppJoinOptions,
    ) {
        // Throws IllegalStateException on a second join; joinChannelAsync passes it to onError.
        // isJoined only turns true after a successful connect, so a failed join leaves the engine
        // joinable again.
        check(!isJoined) { "Already in a channel \u2014 call leaveChannel() first" }

        // Lifecycle telemetry: reset per session (report-once honors "first frame per join").
        joinStartedAt = System.currentTimeMillis()
        firstFrameSeen.clear()
        resetCodecRecovery()

        joinToken = token
        Diagnostics.beginSession(appContext, token)
        armTokenTimer(token)

        // Refresh device telemetry; once it is in, the publish defaults are re-derived
        // on the main thread.
        DeviceTelemetry.refresh(appContext, token) {
            onMain { refreshPublishDefaults() }
        }

        subscribeEvents()

        // Inside this function `this.options` is the engine-wide AppEngineOptions, while bare
        // `options` is the per-join AppJoinOptions parameter.
        debug(
            "joinChannel region=${this.options.region.code} role=${options.role} camera=${options.camera} " +
                "mic=${options.microphone} sdk=0.4.18 " +
                "device=${Build.MANUFACTURER} ${Build.MODEL} api=${Build.VERSION.SDK_INT}"
        )
        val codec = publishedCodec; debug("video codec=$codec ${CalbeTroVideoEncoderFactory.describe(codec)}")
        if (!hasBluetoothPermission()) {
            Log.w("CalbeTroRTC", "BLUETOOTH_CONNECT is not granted: Bluetooth headsets will not be offered as an audio route on this phone. Request it at runtime next to RECORD_AUDIO.")
        }

        // Direct join (or the forced proxy path), with a single retry through the
        // cloud proxy when ProxyPolicy allows it.
        try {
            connectWithProxy(wsUrl, token)
        } catch (t: Throwable) {
            debug("join failed: ${t.javaClass.simpleName}: ${t.message}")
            Diagnostics.problem("join_failed")
            Diagnostics.endSession("join failed")
            throw t
        }

        isJoined = true
        debug("connected localUid=$localUid")
        eventHandler?.onConnectionStage(
            AppConnectionStage.CONNECTED,
            null,
            elapsedSinceJoin(),
        )

        // Users who joined before us are already present — seed them.
        seedExistingParticipants()

        lastRole = currentRole
        // With no permissions reported, publishing is assumed allowed for every role except
        // AUDIENCE.
        lastCanPublish = room.localParticipant.permissions?.canPublish
            ?: (lastRole != AppRole.AUDIENCE)

        // onJoined fires before the queued data is flushed, so the handler sees the join before
        // any pending payload.
        eventHandler?.onJoined(localUid)
        flushPending()
        startStats()

        // Audience latency applies to the audience role and to users who cannot publish.
        applyAudienceLatency(lastRole == AppRole.AUDIENCE || lastCanPublish == false)

        // Audience joins never enable the microphone or camera, even when the join options ask for
        // them.
        if (options.role == AppRole.AUDIENCE) return
        // The microphone is enabled before the camera.
        if (options.microphone) room.localParticipant.setMicrophoneEnabled(true)
        if (options.camera) room.localParticipant.setCameraEnabled(true)
    }

    // --- Cloud proxy retry -----------------------------------------------

    private fun setProxyState(state: AppProxyState, autoRetry: Boolean) {
        // Repeated states are dropped, so listeners get one callback per real transition;
        // leaveChannel on a DIRECT engine reports nothing.
        if (state == proxyState) return
        proxyState = state
        debug("cloud proxy $state${if (autoRetry) " (auto retry)" else ""}")
        eventHandler?.onProxyStateChanged(state, autoRetry)
    }

    /** Same join, ICE restricted to RELAY candidates. On this server a RELAY
     *  candidate is exactly the cloud proxy path (TLS on 443). */
    private fun relayConnectOptions(): ConnectOptions =
        ConnectOptions(
            rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
                // RELAY is the only ICE setting that differs from the direct attempt;
                // autoSubscribe is kept the same.
                iceTransportsType = PeerConnection.IceTransportsType.RELAY
            },
            autoSubscribe = true,
        )

    /**
     * Direct join with one transparent retry through the CalbeTro Cloud Proxy:
     * - [AppCloudProxy.FORCE_TLS_443] skips straight to the proxy path;
     * - a direct failure that [ProxyPolicy] accepts retries once on RELAY/443,
     *   labeled [AppProxyState.CONNECTING] with `autoRetry = true`;
     * - cancellation and other errors propagate unchanged.
     */
    private suspend fun connectWithProxy(wsUrl: String, token: String) {
        val mode = options.cloudProxy
        if (mode == AppCloudProxy.FORCE_TLS_443) {
            setProxyState(AppProxyState.CONNECTING, autoRetry = false)
            try {
                room.connect(wsUrl, token, relayConnectOptions())
            } catch (t: Throwable) {
                // On failure the state goes back to DIRECT before rethrowing, so listeners never
                // stay on CONNECTING.
                setProxyState(AppProxyState.DIRECT, autoRetry = false)
                throw t
            }
            setProxyState(AppProxyState.CONNECTED, autoRetry = false)
            return
        }

        try {
            room.connect(
                url = wsUrl,
                token = token,
                options = ConnectOptions(autoSubscribe = true),
            )
            // A successful direct connect returns here and never touches proxyState.
            return
        } catch (first: Throwable) {
            // Cancellation is rethrown before the policy check so a cancelled join never starts a
            // proxy retry.
            if (first is CancellationException || !ProxyPolicy.shouldRetry(mode, first)) {
                throw first
            }
            debug("direct join failed (${first.javaClass.simpleName}: ${first.message}); retrying once through the cloud proxy on TLS 443")
            Log.w(
                "CalbeTroRTC",
                "Direct connection failed; retrying through the CalbeTro cloud proxy (TLS 443)",
            )
            // Tear down the failed direct attempt before connecting again on RELAY.
            runCatching { room.disconnect() }
            // Set only after the failed direct connection is torn down, so CONNECTING describes
            // the RELAY attempt alone.
            setProxyState(AppProxyState.CONNECTING, autoRetry = true)
            try {
                room.connect(wsUrl, token, relayConnectOptions())
            } catch (second: Throwable) {
                // Both attempts failed; only this second error reaches the caller, and the direct
                // error is only logged.
                setProxyState(AppProxyState.DIRECT, autoRetry = true)
                throw second
            }
            setProxyState(AppProxyState.CONNECTED, autoRetry = true)
        }
    }

    /** Fire-and-forget variant for callers that do not want to suspend. */
    fun joinChannelAsync(token: String, wsUrl: String, options: AppJoinOptions = AppJoinOptions()) {
        scope.launch {
            try {
                joinChannel(token, wsUrl, options)
            } catch (t: Throwable) {
                debug("error: joinChannelAsync ${t.javaClass.simpleName}: ${t.message}")
                eventHandler?.onError(t)
            }
        }
    }

    fun leaveChannel() {
        // Lifecycle telemetry: end the session first, then disconnect, then reset state.
        if (isJoined) debug("leaveChannel")
        // The session is ended even when not joined, so leaving after a failed join is allowed.
        Diagnostics.endSession("leave")
        tokenTimer?.cancel(); tokenTimer = null
        resetFallbacks()
        mixer.stop()
        statsJob?.cancel(); statsJob = null
        room.disconnect()
        isJoined = false
        users.clear()
        setProxyState(AppProxyState.DIRECT, false)
        pendingData.clear() // never deliver stale data from a previous session
        eventsJob?.cancel()
    }

    // --- Internal plumbing -----------------------------------------------

    internal fun seedExistingParticipants() {
        room.remoteParticipants.values.forEach { p ->
            val user = userFor(p)
            eventHandler?.onUserJoined(user)
            // A participant already in the room with tracks counts as already-subscribed.
            if (p.trackPublications.values.any { it.track != null }) {
                eventHandler?.onTrackSubscribed(user)
            }
        }
    }

}
