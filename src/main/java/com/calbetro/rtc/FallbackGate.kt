/*
 * A one-shot permit: tryAcquire succeeds once until reset reopens it.
 */
package com.calbetro.rtc

internal class FallbackGate {
    private var used = false

    fun tryAcquire(): Boolean {
        if (used) return false
        used = true
        return true
    }

    fun reset() {
        used = false
    }
}
