package com.calbetro.rtc

import io.livekit.android.room.track.LocalVideoTrack
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.VideoSource

/** The WebRTC objects behind a published camera track: its sender and its capture source. */
internal object TrackAccess {
    /** The sender carrying the track, or null while it is not published. */
    fun sender(track: LocalVideoTrack): RtpSender? = track.sender

    /** The capture source feeding the track. */
    fun source(track: LocalVideoTrack): VideoSource? = track.source
}
