/*
 * Stand-in for com.facebook.CallbackManager (Facebook Login SDK): the SDK needs Facebook's
 * services, which can't be had here. It names one screen's login callbacks; LoginManager keeps
 * the callback registered for it and delivers the login's activity result there.
 */
package com.facebook;

public final class CallbackManager {

    private CallbackManager() {}

    public static final class Factory {

        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
