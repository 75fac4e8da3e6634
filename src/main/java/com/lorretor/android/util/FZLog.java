package com.lorretor.android.util;

import android.util.Log;

/**
 * Library logger. Debug messages only go out in debug mode (FZConfig); errors always do. A null
 * message is logged as "null" instead of throwing.
 */
public class FZLog {

    public static void d(String tag, String message) {
        if (FZConfig.isDebugMode()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        // Not gated by debug mode.
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Logs the throwable with its stack trace.
     */
    public static void throwable(String tag, Throwable t) {
        // A null throwable logs "null" with no stack trace.
        Log.e(tag, String.valueOf(t == null ? null : t.getMessage()), t);
    }

    /**
     * Logs the exception as an error with its stack trace; it is not rethrown.
     */
    public static void eThrow(String tag, Exception e) {
        throwable(tag, e);
    }
}
