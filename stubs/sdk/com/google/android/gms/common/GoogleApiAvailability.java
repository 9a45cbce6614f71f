/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Play services base): Google's
 * services can't be had here. The services the app asks for are the stand-ins compiled with it,
 * so they are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
