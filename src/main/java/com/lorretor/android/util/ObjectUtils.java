package com.lorretor.android.util;

/**
 * Object helpers.
 */
public class ObjectUtils {

    /**
     * True when a equals any of the others; two nulls count as equal.
     */
    public static boolean equals(Object a, Object... any) {
        // A null array matches nothing, and with no others the result is false.
        if (any == null) {
            return false;
        }
        for (Object o : any) {
            if (a == null ? o == null : a.equals(o)) {
                return true;
            }
        }
        return false;
    }
}
