/*
 * Three quality tiers whose declaration order gives ordinals LOW < MEDIUM < HIGH.
 */
package com.calbetro.rtc

enum class AppRemoteQuality { LOW, MEDIUM, HIGH }
