/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener (Play services tasks), not had
 * here because it comes with Google's services.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
