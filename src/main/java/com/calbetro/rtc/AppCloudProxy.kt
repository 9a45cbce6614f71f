/*
 * Offers three cloud proxy choices, AUTO, FORCE_TLS_443 and OFF, with no logic defined here.
 */
package com.calbetro.rtc

enum class AppCloudProxy {
    AUTO,
    FORCE_TLS_443,
    OFF,
}
