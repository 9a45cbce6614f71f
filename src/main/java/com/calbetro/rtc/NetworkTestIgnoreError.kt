/*
 * A Throwable callback that discards every error passed to it.
 */
package com.calbetro.rtc

internal object NetworkTestIgnoreError : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        // ignored
    }
}
