package com.calbetro.rtc

import java.nio.ByteBuffer

/** One I420 camera frame: the Y, U and V planes with their row strides. */
class AppVideoFrame(
    val width: Int,
    val height: Int,
    val dataY: ByteBuffer,
    val strideY: Int,
    val dataU: ByteBuffer,
    val strideU: Int,
    val dataV: ByteBuffer,
    val strideV: Int,
    val rotation: Int,
    val timestampNs: Long,
)
