// Stand-in for io.livekit.android.LiveKit (LiveKit Android client): makes rooms and holds the
// log level. The client's WebRTC engine is native and cannot load on a JVM; rooms meet in the
// in-process registry stubs.sdk.Channels.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.util.LoggingLevel
import timber.log.Timber

object LiveKit {

    @Volatile
    private var loggingLevel = LoggingLevel.WARN

    fun setLoggingLevel(level: LoggingLevel) {
        loggingLevel = level
    }

    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext, options, overrides)

    /** The client's own log lines, through Timber when verbose logging is on. */
    internal fun log(line: String) {
        if (loggingLevel == LoggingLevel.VERBOSE) Timber.tag("LiveKit").v(line)
    }
}
