package com.calbetro.rtc

/** What limits the local video quality. */
enum class AppVideoQualityReason { BANDWIDTH, CPU, NONE }
