package com.jallafen.android.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor that runs its work on the main looper; work handed over from the main thread runs at
 * once.
 */
public class MainThreadExecutor implements Executor {

    private static MainThreadExecutor sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized MainThreadExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new MainThreadExecutor();
        }
        return sInstance;
    }

    private MainThreadExecutor() {
    }

    @Override
    public void execute(Runnable runnable) {
        // On the main thread the runnable runs before execute returns; from any other thread it is
        // queued behind messages already pending on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
