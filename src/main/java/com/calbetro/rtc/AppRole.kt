package com.calbetro.rtc

/** A participant's role within an app session. */
enum class AppRole { HOST, COHOST, AUDIENCE }
