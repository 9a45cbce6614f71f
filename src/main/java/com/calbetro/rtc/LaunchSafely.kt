package com.calbetro.rtc

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [block] and reports any error to [AppEventHandler.onError] instead of letting it
 * propagate.
 */
internal suspend fun AppEngine.launchSafely(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        AppEngine.debug("error: ${t.javaClass.simpleName}: ${t.message}")
        // With no handler set, the error is only logged.
        eventHandler?.onError(t)
    }
}
