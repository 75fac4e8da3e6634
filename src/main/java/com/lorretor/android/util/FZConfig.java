package com.lorretor.android.util;

/**
 * Global switches of the library.
 */
public class FZConfig {

    /**
     * On by default, so debug messages go out until it is turned off.
     */
    private static boolean mDebugMode = true;

    /**
     * Turns the library's debug logging on or off; errors are logged either way.
     */
    public static void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return mDebugMode;
    }
}
