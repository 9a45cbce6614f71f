/*
 * Stand-in for com.facebook.FacebookException (Facebook Login SDK): the SDK needs Facebook's
 * services, which can't be had here.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
