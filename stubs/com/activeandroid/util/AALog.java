/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): the
 * database's logging switch. Failures are logged even when it is off.
 */
package com.activeandroid.util;

import android.util.Log;

public final class AALog {
    private static final String TAG = "ActiveAndroid";

    private static volatile boolean sEnabled = true;

    private AALog() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void d(String message) {
        if (sEnabled) Log.d(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
