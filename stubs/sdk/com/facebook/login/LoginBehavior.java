/*
 * Stand-in for com.facebook.login.LoginBehavior (Facebook Login SDK): the SDK needs Facebook's
 * services, which can't be had here. Put on the login request for the device to see.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
