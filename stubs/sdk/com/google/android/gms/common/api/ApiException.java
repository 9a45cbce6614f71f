/*
 * Stand-in for com.google.android.gms.common.api.ApiException (Play services base): Google's
 * services can't be had here. It carries the status code of a failed call.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
