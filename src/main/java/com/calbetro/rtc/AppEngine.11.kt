package com.calbetro.rtc

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoQuality
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppEngine {

  // ── Connection ──

  private val appContext: Context
  internal val room: Room
  internal val users = linkedMapOf<String, AppRemoteUser>()

  private val scope = CoroutineScope(Job() + Dispatchers.Main)

  @Volatile
  internal var isJoined = false

  // Remote users whose video the AUDIO_ONLY subscribe fallback unsubscribed
  // (re-subscribed on restore)
  private val fallbackHidden = HashSet<String>()

  private val downlinkPolicy: FallbackPolicy
  private var subscribeFallback: AppFallbackOption = AppFallbackOption.NONE
  private var videoConfig = AppVideoConfig(0)

  // ── Publish fallback ──

  // True while the publish fallback itself turned the camera off at the AUDIO_ONLY
  // step, so restorePublish turns it back on.
  private var publishCameraFallbackMuted = false

  // The encoder bitrate band while the publish fallback has stepped it down —
  // (full max bitrate, lowered max bitrate) — or null when full.
  private var publishBitrateFallbackMaxBps: Pair<Int, Int>? = null

  // Network test: nullable so it can be cancelled on destroy(); the
  // timeout itself (10s) lives behind withTimeoutOrNull in the body.
  private var networkTestJob: Job? = null

  private val encoderFailureListener: (String, String) -> Unit

  // Remote users whose video is disabled; the subscribe fallback leaves them alone.
  private val videoDisabled = HashSet<String>()

  // What the publish fallback does to the local video.
  private var publishFallback: AppFallbackOption = AppFallbackOption.NONE

  private val uplinkPolicy: FallbackPolicy

  // ── Private ──

  private fun applySubscribeFallback() {
    for (user in users.values) {
      if (user.uid in videoDisabled) {
        continue
      }
      for ((publication, _) in user.raw.videoTrackPublications) {
        val rp = publication as? RemoteTrackPublication ?: continue
        when (subscribeFallback) {
          AppFallbackOption.NONE -> Unit

          AppFallbackOption.VIDEO_LOW_QUALITY -> {
            // Drop to the lowest layer. Skipped for auto-managed (adaptive stream)
            // publications, whose quality livekit-client owns.
            if (!rp.isAutoManaged) {
              rp.videoQuality = VideoQuality.LOW
            }
          }

          AppFallbackOption.AUDIO_ONLY -> {
            // Only video that was subscribed is recorded, so restore never re-subscribes what was
            // already off.
            if (rp.subscribed) {
              rp.subscribed = false
              // Recorded per user, not per publication: restoreSubscribe re-subscribes every
              // unsubscribed video publication of that user.
              fallbackHidden.add(user.uid)
            }
          }
        }
      }
    }
  }

  // Recovery-side handling: re-enable hidden publications and bring degraded layers
  // back to the top rung.
  private fun restoreSubscribe() {
    for (user in users.values) {
      if (user.uid in videoDisabled) {
        continue
      }
      for ((publication, _) in user.raw.videoTrackPublications) {
        val rp = publication as? RemoteTrackPublication ?: continue
        // Only undo what the fallback hid — not a deliberate audio-only choice.
        if (user.uid in fallbackHidden && !rp.subscribed) {
          rp.subscribed = true
        }
        // Raise back to the top layer. Skipped for auto-managed publications
        // whose quality livekit-client owns.
        if (subscribeFallback == AppFallbackOption.VIDEO_LOW_QUALITY && !rp.isAutoManaged) {
          rp.videoQuality = VideoQuality.HIGH
        }
      }
    }
    // Also drops entries for users no longer in users.
    fallbackHidden.clear()
  }

  private suspend fun applyPublishFallback() {
    // Without a local video track nothing is changed or recorded.
    val track = getLocalVideoTrack() as? LocalVideoTrack ?: return
    when (publishFallback) {
      AppFallbackOption.NONE -> Unit

      AppFallbackOption.VIDEO_LOW_QUALITY -> {
        // Lower the encoder's max bitrate to 0.3× of the configured maximum (300
        // kbps floor). Already at/below the floor → nothing to gain.
        val base = resolveVideo(videoConfig)
        // Steps the max bitrate down to 30% with a 300,000 bps floor. For example, 2,000,000
        // becomes 600,000, and 800,000 becomes 300,000 because 240,000 is under the floor. A
        // maximum of 300,000 or less gives a fallback no lower than itself, so the next line
        // returns.
        val fallbackMax = maxOf(300_000, base.maxBitrate * 3 / 10)
        if (fallbackMax >= base.maxBitrate) return
        if (track.applyEncoderParams(base.maxBitrate, fallbackMax, base.degradation)) {
          // The band is recorded only when the encoder accepted the change, so restorePublish
          // undoes only a step that took effect.
          publishBitrateFallbackMaxBps = Pair(base.maxBitrate, fallbackMax)
        }
      }

      AppFallbackOption.AUDIO_ONLY -> {
        // Flags only a camera that was on, so restore never turns on a camera that was already
        // off.
        if (room.localParticipant.isCameraEnabled) {
          room.localParticipant.setCameraEnabled(false)
          publishCameraFallbackMuted = true
          notifyLocalVideoChanged()
        }
      }
    }
  }

  private suspend fun restorePublish() {
    // Turns the camera back on only while joined.
    if (publishCameraFallbackMuted && isJoined) {
      publishCameraFallbackMuted = false
      room.localParticipant.setCameraEnabled(true)
      notifyLocalVideoChanged()
    }
    // Cleared even when not joined, so a later restore doesn't turn the camera
    // back on.
    publishCameraFallbackMuted = false

    // Restore the full bitrate band — the exact inverse of applyPublishFallback's
    // single step.
    val track = getLocalVideoTrack() as? LocalVideoTrack
    publishBitrateFallbackMaxBps?.let { (full, fallback) ->
      track?.applyEncoderParams(fallback, full, resolveVideo(videoConfig).degradation)
    }
    publishBitrateFallbackMaxBps = null
  }

  /**
   * Clears fallback state only; tracks, layers and the camera are left as they are.
   */
  internal fun resetFallbacks() {
    downlinkPolicy.reset()
    uplinkPolicy.reset()
    fallbackHidden.clear()
    publishCameraFallbackMuted = false
    publishBitrateFallbackMaxBps = null
  }

  fun startNetworkTest(
    serverUrl: String,
    token: String,
    callback: (AppNetworkTestResult) -> Unit,
  ) {
    // The previous test's finally block still disconnects and releases its own probe.
    networkTestJob?.cancel()
    // Launched on the Main dispatcher, so the callback runs on the main thread.
    networkTestJob = scope.launch {
      // Throwaway probe room; its audio is never used, so it gets the no-op
      // audio handler.
      val probe = try {
        LiveKit.create(
          appContext = appContext,
          options = RoomOptions(false),
          overrides = LiveKitOverrides(
            audioOptions = AudioOptions(
              audioHandler = NoAudioHandler(),
            )
          ),
        )
      } catch (t: Throwable) {
        // No probe exists yet, so there is nothing to tear down.
        callback(failedTest("could not start: ${t.message}"))
        return@launch
      }

      // Tells a delivered result apart from a cancellation when the finally block runs.
      var reported = false
      try {
        // A null from withTimeoutOrNull means the 10,000 ms limit passed.
        val outcome = withTimeoutOrNull(10_000) { networkTestResult(probe, serverUrl, token) }
        reported = true
        callback(outcome ?: failedTest("timed out"))
      } catch (c: CancellationException) {
        throw c // cancelled — let it propagate
      } catch (t: Throwable) {
        reported = true
        callback(failedTest(t.message ?: "network test failed"))
      } finally {
        // Each teardown step is wrapped separately so a failed disconnect still lets release run.
        runCatching { probe.disconnect() }
        runCatching { probe.release() }
        if (!reported) debug("network test stopped")
      }
    }
  }

  fun stopNetworkTest() {
    // cancel() lands in startNetworkTest's CancellationException branch —
    // result suppressed, probe torn down in the finally block.
    networkTestJob?.cancel()
    networkTestJob = null
  }

  private fun failedTest(error: String) =
    AppNetworkTestResult(AppNetworkQuality.UNKNOWN, AppNetworkQuality.UNKNOWN, -1, -1, 0f, 0f, error)

  /**
   * Ask diagnostics to upload its data, tagged with [reason]. Errors are ignored.
   */
  fun uploadDiagnostics(reason: String) {
    runCatching { Diagnostics.requestUpload(reason) }
  }

  /**
   * Tear down the engine — stop a running network test, leave the channel, drop
   * the audio and encoder-failure listeners, and release the LiveKit room.
   */
  fun destroy() {
    stopNetworkTest()
    leaveChannel()
    SharedAudio.unlisten(this)
    CalbeTroVideoEncoderFactory.removeFailureListener(encoderFailureListener)
    // Release is queued on the scope after leaveChannel, and the scope itself is not cancelled.
    scope.launch { room.release() }
  }

  companion object {
    /**
     * Which video codecs this device can encode and decode — hardware encoders
     * from the encoder factory, decoders from Android's `MediaCodecList`.
     */
    @JvmStatic
    fun getSupportedVideoCodecs(context: Context): List<AppVideoCodecCapability> {
      fun hasDecoder(infos: List<MediaCodecInfo>, mime: String): Boolean =
        infos.any { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }

      // If the codec list can't be read, it is treated as empty, so H264 and H265 report no
      // decoder.
      val infos = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList() }.getOrElse { emptyList() }
      val codecs = listOf(
        Triple("video/VP8", MediaFormat.MIMETYPE_VIDEO_VP8, true),
        Triple("video/VP9", MediaFormat.MIMETYPE_VIDEO_VP9, true),
        Triple("video/H264", MediaFormat.MIMETYPE_VIDEO_AVC, false),
        Triple("video/H265", MediaFormat.MIMETYPE_VIDEO_HEVC, false),
        Triple("video/AV1", MediaFormat.MIMETYPE_VIDEO_AV1, true),
      )
      return codecs.map { (sdp, mime, software) ->
        // VP8/VP9/AV1 have a bundled software codec, so they work even without a
        // hardware one; H264/H265 depend on the device's codecs.
        val hw = CalbeTroVideoEncoderFactory.findHardwareEncoder(mime) != null
        val enc = hw || software
        // Decode counts as supported with either the bundled software codec or any device decoder
        // for the MIME type.
        val dec = software || hasDecoder(infos, mime)
        AppVideoCodecCapability(sdp, hw, enc, dec)
      }
    }
  }
}
