package com.lorretor.android.powercookiemonster;

/**
 * Switches of the cookie store.
 */
public class FuzzyConfig {

    /**
     * Turns the cookie store's debug output on.
     */
    public static boolean DEBUG_ON = true;
}
