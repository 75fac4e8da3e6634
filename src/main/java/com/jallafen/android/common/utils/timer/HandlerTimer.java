package com.jallafen.android.common.utils.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timer on the main looper: after start(period) the callback's onTick runs every
 * period milliseconds until stop(). The callback can be set or removed while it runs.
 */
public class HandlerTimer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TimerCallback mCallback;
    private int mPeriod;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // A tick that is already running after stop() does nothing and posts no further tick.
            if (!mRunning) {
                return;
            }
            // The next tick is posted before onTick runs, so a stop() or start() called from the
            // callback cancels or replaces it.
            mHandler.postDelayed(this, mPeriod);
            if (mCallback != null) {
                mCallback.onTick();
            }
        }
    };

    /**
     * Starts ticking every period milliseconds; a running timer starts over with the new period.
     */
    public void start(int period) {
        if (period <= 0) {
            throw new IllegalArgumentException("period must be positive: " + period);
        }
        // Clears a pending tick so a restart never leaves two ticks queued.
        mHandler.removeCallbacks(mTick);
        mPeriod = period;
        mRunning = true;
        if (mCallback != null) {
            mCallback.onStart();
        }
        // The first tick comes one period after start, not at once; start(1000) ticks at 1 s, 2 s,
        // 3 s.
        mHandler.postDelayed(mTick, period);
    }

    /**
     * Stops the ticks; stopping a timer that is not running does nothing.
     */
    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        if (mCallback != null) {
            mCallback.onStop();
        }
    }

    public void setCallback(TimerCallback callback) {
        mCallback = callback;
    }

    public void removeCallback() {
        mCallback = null;
    }
}
