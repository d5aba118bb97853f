/*
 * Stand-in for Google Play services' Task (play-services-tasks needs a newer basement than the
 * served ads SDK runs with): an already finished task, only what the app calls.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final Exception mException;

    /**
     * A finished task: successful when exception is null.
     */
    public Task(Exception exception) {
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs the listener at once on the calling thread; Play services calls it later on the
        // main thread.
        listener.onComplete(this);
        return this;
    }
}
