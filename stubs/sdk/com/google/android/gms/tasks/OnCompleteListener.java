/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play services tasks), not had
 * here because it comes with Google's services.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
