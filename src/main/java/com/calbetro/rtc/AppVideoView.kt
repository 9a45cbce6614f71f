package com.calbetro.rtc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import io.livekit.android.renderer.TextureViewRenderer

/** A video surface. Bind it to a participant or the local camera; the view follows that stream's track. */
class AppVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Created once per view; it is initialised lazily on the first bind and only re-initialised
     * after release().
     */
    private val renderer = TextureViewRenderer(context)

    init {
        addView(renderer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private var remoteEngine: AppEngine? = null
    private var localEngine: AppEngine? = null
    /**
     * Null means follow the source, which mirrors only a bound local engine whose camera is
     * front-facing.
     */
    private var mirrorOverride: Boolean? = null
    private var attachedTrack: io.livekit.android.room.track.VideoTrack? = null
    private var initialised = false

    /** The uid of the remote participant this view is bound to, or null. */
    internal val boundUid: String? get() = if (remoteEngine != null) targetUid else null

    /** Flip (mirror) this view; call resetMirror() to follow the source again. */
    fun setMirror(mirror: Boolean) { mirrorOverride = mirror; applyMirror() }

    /** Return to the default selfie mirroring. */
    fun resetMirror() { mirrorOverride = null; applyMirror() }

    private fun applyMirror() {
        val local = localEngine
        renderer.setMirror(mirrorOverride ?: (local != null && local.localCameraIsFront))
    }

    /** True while a stream is actually being rendered in this view. */
    val isRendering get() = attachedTrack != null

    private var waitingFor: AppRemoteUser? = null
    private var waitingLocal: AppEngine? = null
    private var waitingEngine: AppEngine? = null

    // What this view was asked to show, kept apart from the current binding so
    // the view can re-bind itself when it comes back into the window.
    private var targetEngine: AppEngine? = null
    private var targetLocal = false
    private var targetUid: String? = null

    /** Bind to one participant's stream. The view stays attached and shows whatever that person is publishing. */
    fun attach(engine: AppEngine, user: AppRemoteUser) {
        targetEngine = engine
        targetLocal = false
        targetUid = user.uid
        bindRemote(engine, user)
    }

    private fun bindRemote(engine: AppEngine, user: AppRemoteUser) {
        clearWait(); clearLocal()
        // The view is removed from the old engine's list only when the engine actually changes.
        if (remoteEngine !== engine) {
            remoteEngine?.remoteViews?.remove(this)
            remoteEngine = engine
        }
        engine.remoteViews.add(this)
        applyMirror()
        val track = user.videoTrack
        if (track == null) {
            // With no track yet, the view registers as a waiter and stops showing any previous
            // stream; trackArrived rebinds it later.
            waitingFor = user; waitingEngine = engine; engine.trackWaiters.add(this); unbind(); return
        }
        bind(engine, track)
    }

    /** Bind to my own camera. The view stays attached and follows the camera, including when it flips. */
    fun attachLocal(engine: AppEngine) {
        targetEngine = engine
        targetLocal = true
        targetUid = null
        bindLocal(engine)
    }

    private fun bindLocal(engine: AppEngine) {
        clearWait(); clearRemote()
        if (localEngine !== engine) localEngine?.localViews?.remove(this)
        localEngine = engine
        engine.localViews.add(this)
        applyMirror()
        val track = engine.localVideoTrack
        if (track == null) {
            waitingLocal = engine; waitingEngine = engine; engine.trackWaiters.add(this); unbind(); return
        }
        bind(engine, track)
    }

    internal fun trackArrived(engine: AppEngine, user: AppRemoteUser) {
        // Arrivals for other participants are ignored; only the uid this view waits for triggers a
        // rebind.
        if (waitingFor?.uid == user.uid) bindRemote(engine, user)
    }

    /** A remote track changed.
     * Rebind to the new track if this view is showing that participant. */
    internal fun remoteTrackChanged(engine: AppEngine, user: AppRemoteUser) {
        // Changes on another engine, or for a participant this view does not target, are ignored.
        if (remoteEngine !== engine || targetUid != user.uid) return
        val t = user.videoTrack
        // A different track object, or null, triggers a rebind. The same object is left to keep
        // rendering.
        if (t !== attachedTrack) bindRemote(engine, user)
    }

    internal fun localTrackArrived(engine: AppEngine) {
        // This also runs while already bound locally, so a camera swap re-reads both the track and
        // the mirror.
        if (waitingLocal === engine || localEngine === engine) refreshLocal(engine)
    }

    internal fun refreshLocal(engine: AppEngine) {
        if (localEngine !== engine) return
        applyMirror()
        val track = engine.localVideoTrack
        // With the track gone, the view stops rendering but stays in localViews, so a later track
        // rebinds it.
        if (track == null) { unbind(); return }
        bind(engine, track)
    }

    private fun clearWait() {
        waitingEngine?.trackWaiters?.remove(this)
        waitingFor = null; waitingLocal = null; waitingEngine = null
    }

    private fun clearLocal() { localEngine?.localViews?.remove(this); localEngine = null }
    private fun clearRemote() { remoteEngine?.remoteViews?.remove(this); remoteEngine = null }

    private fun bind(engine: AppEngine, track: io.livekit.android.room.track.VideoTrack) {
        // If reading rtcTrack throws, the identity becomes null and the bind still proceeds.
        val newRtc = runCatching { track.rtcTrack }.getOrNull()
        // The same wrapper over the same WebRTC track is already rendering: leave it alone.
        // If the underlying rtcTrack was swapped under the same wrapper, the renderer
        // must be rebound to the new identity.
        if (track === attachedTrack && newRtc === attachedRtc) return
        unbind()
        // initRenderer runs only once per renderer lifetime; release() clears the flag so the next
        // bind initialises again.
        if (!initialised) { engine.initRenderer(renderer); initialised = true }
        track.addRenderer(renderer)
        attachedTrack = track
        attachedRtc = newRtc
    }

    /** The WebRTC track the renderer was last bound to — the identity a swap replaces. */
    private var attachedRtc: livekit.org.webrtc.VideoTrack? = null

    /**
     * Failures from removeRenderer are swallowed so the binding fields are always cleared.
     */
    private fun unbind() { try { attachedTrack?.removeRenderer(renderer) } catch (_: Throwable) {}; attachedTrack = null; attachedRtc = null }

    /** Detach from whatever is shown. The surface stays ready for a new binding. */
    fun detach() {
        // Clearing the target means onAttachedToWindow will not rebind this view.
        targetEngine = null; targetLocal = false; targetUid = null
        clearWait(); clearLocal(); clearRemote(); unbind()
    }

    /** Detach and release the renderer. */
    fun release() {
        detach()
        renderer.release()
        initialised = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Back in the window — re-bind to the target, since a track may have
        // been announced meanwhile.
        val eng = targetEngine ?: return
        // Rebinding re-registers the view in the engine lists that onDetachedFromWindow cleared.
        if (targetLocal) bindLocal(eng) else {
            val uid = targetUid ?: return
            // If the engine no longer knows this uid, the view stays unbound.
            eng.getUser(uid)?.let { bindRemote(eng, it) }
        }
    }

    /** Drop the binding while off-window; the target is kept for re-attaching. */
    override fun onDetachedFromWindow() {
        // The target fields are left as they are so the next attach restores the binding.
        clearWait(); clearLocal(); clearRemote()
        unbind(); super.onDetachedFromWindow()
    }
}
