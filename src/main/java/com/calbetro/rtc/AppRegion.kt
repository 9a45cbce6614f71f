/*
 * Pairs each region constant with its lowercase string code, AUTO using "auto".
 */
package com.calbetro.rtc

enum class AppRegion(val code: String) {
    AUTO("auto"),
    BD("bd"),
    IN("in"),
    SA("sa"),
    SG("sg"),
    US("us")
}
