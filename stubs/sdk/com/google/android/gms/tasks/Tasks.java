/*
 * Stand-in for com.google.android.gms.tasks.Tasks (Play services tasks): how the other stand-ins
 * hand out their finished tasks. The real library needs Google's services, not had here.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
