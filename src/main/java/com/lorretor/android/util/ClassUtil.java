package com.lorretor.android.util;

/**
 * Creates objects from their classes, so fragments and other parts can be loaded by class or by
 * the class path stored in an Intent.
 */
public class ClassUtil {

    /**
     * Creates a new instance through the class's no-arg constructor. Returns null for a null
     * class, or when the class cannot be instantiated; the failure is logged.
     */
    public static Object getPackageClassInstance(Class classType) {
        if (classType == null) {
            return null;
        }
        try {
            // Throwable is caught, so errors from the constructor or from class initialization
            // also end in null.
            return classType.newInstance();
        } catch (Throwable t) {
            FZLog.throwable("ClassUtil", t);
        }
        return null;
    }

    /**
     * The fully qualified class path, as Class.forName expects it back.
     */
    public static String getPackageClassName(Class classType) {
        // Nested classes keep their $ form, which Class.forName needs.
        return classType.getName();
    }
}
