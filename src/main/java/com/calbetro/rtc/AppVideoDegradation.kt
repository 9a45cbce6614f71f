package com.calbetro.rtc

/** Encoder degradation strategy under resource constraints. */
enum class AppVideoDegradation {
    /** Automatic choice. */
    AUTO,
    /** Lower frame rate, keep resolution. */
    KEEP_RESOLUTION,
    /** Lower resolution, keep frame rate. */
    KEEP_FRAMERATE,
    /** Balanced compromise. */
    BALANCED,
}
