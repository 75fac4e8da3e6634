package com.lorretor.android.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Scheduled when a request starts; when it runs before requestCompleted() it tells the callback
 * on the main thread that the connection is slow.
 */
public class SlowConnectionHandler implements Runnable {

    private final RequestTimerCallback mCallback;
    /**
     * Volatile, because requestCompleted writes it and the scheduler and the main thread read it.
     */
    private volatile boolean mCompleted;

    /**
     * @param executor The scheduler this handler is scheduled on by the request.
     */
    public SlowConnectionHandler(ScheduledExecutorService executor, RequestTimerCallback callback) {
        mCallback = callback;
    }

    public void requestCompleted() {
        mCompleted = true;
    }

    @Override
    public void run() {
        // A request that already completed posts nothing.
        if (mCompleted) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, since the request can complete between the
                // post and this run.
                if (!mCompleted) {
                    mCallback.onSlowConnection();
                }
            }
        });
    }
}
