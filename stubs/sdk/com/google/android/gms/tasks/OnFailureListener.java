/*
 * Stand-in for com.google.android.gms.tasks.OnFailureListener (Play services tasks), not had
 * here because it comes with Google's services.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
