package com.calbetro.rtc

/** An engine error with its [code], passed to [AppEventHandler.onError]. */
class AppRtcException(val code: AppErrorCode, message: String) : Exception(message)
