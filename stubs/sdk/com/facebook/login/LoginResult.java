/*
 * Stand-in for com.facebook.login.LoginResult (Facebook Login SDK): the SDK needs Facebook's
 * services, which can't be had here.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
