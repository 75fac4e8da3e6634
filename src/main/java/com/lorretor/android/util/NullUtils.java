package com.lorretor.android.util;

/**
 * Null checks over several objects at once.
 */
public class NullUtils {

    /**
     * True when any of the objects is null (or when no array is passed at all).
     */
    public static boolean objectNull(Object... objects) {
        // A null array comes from an explicit (Object[]) null argument.
        if (objects == null) {
            return true;
        }
        for (Object o : objects) {
            if (o == null) {
                return true;
            }
        }
        // An empty argument list gives false.
        return false;
    }

    /**
     * True when none of the objects is null.
     */
    public static boolean objectNotNull(Object... objects) {
        // With no arguments this is true.
        return !objectNull(objects);
    }
}
