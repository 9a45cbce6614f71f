/*
 * Lists three audience latency levels; the code here attaches no values or behavior to them.
 */
package com.calbetro.rtc

enum class AppAudienceLatency {
    ULTRA_LOW,
    LOW,
    STANDARD,
}
