/*
 * Names two connection milestones: CONNECTED and FIRST_REMOTE_VIDEO_FRAME.
 */
package com.calbetro.rtc

enum class AppConnectionStage {
    CONNECTED,
    FIRST_REMOTE_VIDEO_FRAME,
}
