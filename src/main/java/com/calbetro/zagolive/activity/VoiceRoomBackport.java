/*
 * Declares an empty final class with no members or behavior.
 */
package com.calbetro.zagolive.activity;

public final class VoiceRoomBackport {
}
