package com.calbetro.rtc

import kotlinx.coroutines.delay

/**
 * Waits [wait] milliseconds, then tells the handler that [token] is about to expire. It compares
 * the token string so a token that has already been replaced never delivers a stale notice.
 */
internal suspend fun AppEngine.armTokenTimer(wait: Long, token: String) {
    delay(wait)
    // Only the current token gets the notice; a replaced token's timer ends silently after its
    // delay.
    if (joinToken == token) {
        AppEngine.debug("join token expires in about 30 s")
        eventHandler?.onTokenWillExpire(token)
    }
}
