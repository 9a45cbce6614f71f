package com.calbetro.rtc

/**
 * Network quality classification.
 */
enum class AppNetworkQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }
