package com.calbetro.rtc

/** Error codes carried by [AppRtcException]. */
enum class AppErrorCode { RECONNECT_FAILED }
