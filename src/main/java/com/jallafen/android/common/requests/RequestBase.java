package com.jallafen.android.common.requests;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the request classes: their answers are handed to the caller on the main thread.
 */
public class RequestBase {
    private static Handler sMainHandler;

    public static synchronized void processOnForeground(Runnable runnable) {
        // The handler is made once, lazily, on the main looper; the lock keeps two threads from
        // each making one.
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        // Posting defers the runnable even when the caller is already on the main thread.
        sMainHandler.post(runnable);
    }
}
