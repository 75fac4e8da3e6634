package com.lorretor.android.parser;

import android.util.Log;

/**
 * Logging of the failures the parsers skip over.
 */
public class ParserLog {

    private static final String TAG = "Parser";

    public static void printStackTrace(Throwable throwable) {
        // Logged as a warning, because the parsers carry on past the failure.
        Log.w(TAG, String.valueOf(throwable), throwable);
    }
}
