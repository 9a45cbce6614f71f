/*
 * Declares the callbacks a host app subclasses to hear about a real-time session: connection
 * lifecycle, participants, messages and gifts, roles and music, quality stats and failure
 * fallbacks. The class holds no state and invokes nothing itself, so the order and frequency of
 * calls depend entirely on the caller. A subclass overrides only the events it handles.
 */
package com.calbetro.rtc

/**
 * Host-level event handler. Default implementations are no-ops so consumers
 * only override what they care about.
 */
abstract class AppEventHandler {

  // ---- Core lifecycle ---------------------------------------------------

  open fun onJoined(localUid: String) {}

  open fun onDisconnected(reason: String?) {}

  open fun onReconnecting() {}

  open fun onReconnected() {}

  open fun onError(error: Throwable) {}

  // ---- Participants -----------------------------------------------------

  open fun onUserJoined(user: AppRemoteUser) {}

  open fun onUserLeft(user: AppRemoteUser) {}

  open fun onTrackSubscribed(user: AppRemoteUser) {}

  open fun onUserMediaChanged(
    user: AppRemoteUser,
    video: Boolean,
    audio: Boolean
  ) {}

  // ---- Messaging + audience ---------------------------------------------

  open fun onMessage(message: AppMessage) {}

  open fun onAudienceChanged(audience: List<AppRemoteUser>) {}

  /**
   * The raw bytes can be passed to AppGiftEvent.tryParse, which returns null unless they are JSON
   * with type "calbetro.gift" and every required field. The sender is nullable here.
   */
  open fun onDataReceived(data: ByteArray, from: AppRemoteUser?) {}

  /**
   * The gift arrives already decoded. If the payload omitted them, quantity is 1 and coinPrice is
   * 0.
   */
  open fun onGiftReceived(gift: AppGiftEvent) {}

  open fun onActiveSpeakersChanged(uids: List<String>) {}

  open fun onPublisherJoined(uid: String) {}

  open fun onPublisherLeft(uid: String) {}

  open fun onSpeakerLevels(speakers: List<AppSpeaker>) {}

  // ---- Role + music -------------------------------------------------------

  open fun onRoleChanged(role: AppRole) {}

  /** The connection is gone, and with it the seat. */
  open fun onLeaveSeat() {}

  /** The connection is gone, so this user is back to receiving only. */
  open fun onAudienceReceived() {}

  open fun onMusicStateChanged(state: AppMusicState) {}

  open fun onMusicFinished() {}

  // ---- Quality + diagnostics ---------------------------------------------

  open fun onNetworkQuality(uid: String, quality: AppNetworkQuality) {}

  open fun onStats(stats: AppStats) {}

  open fun onRemoteStats(stats: List<AppRemoteStats>) {}

  open fun onVideoQualityChanged(quality: AppVideoQualityInfo) {}

  open fun onFirstRemoteVideoFrame(uid: String, elapsedMs: Long) {}

  open fun onConnectionStage(stage: AppConnectionStage, uid: String?, elapsedMs: Long) {}

  open fun onAudioRouteChanged(route: AppAudioRoute?, available: List<AppAudioRoute>) {}

  // ---- Failure modes -------------------------------------------------------

  open fun onVideoCodecFallback(from: String, to: String, reason: String) {}

  /**
   * isLocal separates the local link from a remote one. The state is one of the three tiers in
   * AppFallbackOption.
   */
  open fun onFallbackStateChanged(isLocal: Boolean, state: AppFallbackOption) {}

  open fun onTokenWillExpire(token: String) {}

  open fun onTokenExpired() {}

  open fun onProxyStateChanged(state: AppProxyState, autoRetry: Boolean) {}

  // ---- Local state ----------------------------------------------------------

  open fun onLocalVideoChanged() {}
}
