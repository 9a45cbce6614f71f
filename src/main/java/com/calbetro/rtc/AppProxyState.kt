/*
 * Names three proxy connection states as plain constants without extra data.
 */
package com.calbetro.rtc

enum class AppProxyState {
    DIRECT,
    CONNECTING,
    CONNECTED;
}
