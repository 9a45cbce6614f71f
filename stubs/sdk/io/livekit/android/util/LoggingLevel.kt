// Stand-in for io.livekit.android.util.LoggingLevel (LiveKit Android client).
package io.livekit.android.util

enum class LoggingLevel { VERBOSE, WARN }
