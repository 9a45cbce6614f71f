/*
 * Lists three noise-suppression modes as plain constants with no attached values.
 */
package com.calbetro.rtc

enum class AppNoiseSuppression {
    STANDARD,
    CLEAR,
    OFF;
}
