package com.lorretor.android.network;

/**
 * Told once, on the main thread, when a request is still running after the given time.
 */
public interface RequestTimerCallback {

    /**
     * Zero or less turns the timer off.
     */
    long getSlowConnectionTimeInMilliseconds();

    /**
     * Not called when the request finishes before the set time.
     */
    void onSlowConnection();
}
