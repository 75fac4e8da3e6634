package com.lorretor.android.powerinflater.objectparsing;

import java.util.HashMap;

/**
 * Registry of the MethodParser to use for a class; classes without one use the default
 * lower-camel-case rule of PowerUtils.getFieldFromMethod.
 */
public class ParserMap extends HashMap<Class<?>, MethodParser> {

    private static ParserMap sInstance;

    /**
     * Synchronized so that two threads calling at once get the same instance.
     */
    public static synchronized ParserMap getSharedInstance() {
        if (sInstance == null) {
            sInstance = new ParserMap();
        }
        return sInstance;
    }
}
