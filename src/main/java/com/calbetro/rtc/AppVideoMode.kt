package com.calbetro.rtc

/**
 * Video config strategy: steady HD, adaptive (simulcast, layers follow the viewers) or 4K where
 * the hardware allows it.
 */
enum class AppVideoMode { STABLE_HD, ADAPTIVE, ULTRA_HD_4K }
