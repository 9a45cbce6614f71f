package com.calbetro.rtc

/** Preferred video codec. */
enum class AppVideoCodec { AUTO, VP8, H264, H265, AV1 }
