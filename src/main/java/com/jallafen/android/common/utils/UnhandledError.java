package com.jallafen.android.common.utils;

import com.crashlytics.android.Crashlytics;

/**
 * Raises failures that the app cannot recover from, after logging them to the crash reporter.
 */
public class UnhandledError {

    public static void throwRuntimeException(String message) {
        RuntimeException exception = new RuntimeException(message);
        // Logged before the throw, so the report is made even if a caller catches it.
        Crashlytics.logException(exception);
        throw exception;
    }
}
