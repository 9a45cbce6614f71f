package com.calbetro.rtc

/**
 * Constants for codec-health reporting.
 */
object CodecHealth {
    /** Reserved prefix for SDK-internal topics; never shown to app listeners. */
    const val INTERNAL_TOPIC_PREFIX = "_al."

    /** Viewer → broadcaster report topic. */
    const val REPORT_TOPIC = "_al.vq"

    /** Report reasons. */
    const val REASON_NO_FRAMES = "no_frames"
    const val REASON_VIEWERS = "viewers_cannot_decode"
    const val REASON_ENCODER_ERROR = "encoder_error"

    /** True for any reserved `_al.` topic: consumed by the SDK, never surfaced
     * to app code as a data message. */
    fun isInternalTopic(topic: String?): Boolean =
        topic != null && topic.startsWith(INTERNAL_TOPIC_PREFIX)
}
