package com.jallafen.android.common.utils.timer;

/**
 * Told by a HandlerTimer when it starts, on each tick, and when it stops.
 */
public interface TimerCallback {
    /**
     * Runs inside start(), before the first tick is queued.
     */
    void onStart();

    void onStop();

    /**
     * Always runs on the main looper.
     */
    void onTick();
}
