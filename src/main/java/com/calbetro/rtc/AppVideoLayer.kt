package com.calbetro.rtc

/** The simulcast layer the local video is sent on. */
enum class AppVideoLayer { HIGH, MEDIUM, LOW }
