package com.lorretor.android.common;

import android.content.Context;

/**
 * Holds the application context for library code that has no context of its own. The app calls
 * initialize once, from its Application.
 */
public class GlobalContext {

    /**
     * Keeps only the application context, or the given context when that has none, so a non-null
     * initialize always leaves getContext non-null.
     */
    private static Context mContext;

    /**
     * Keeps the application context of the given context, so no Activity is leaked. A null
     * context clears it.
     */
    public static void initialize(Context context) {
        if (context == null) {
            mContext = null;
            return;
        }
        Context app = context.getApplicationContext();
        // getApplicationContext can be null on a context not yet attached, so the given context is
        // kept then.
        mContext = app != null ? app : context;
    }

    /**
     * Null until initialize was called.
     */
    public static Context getContext() {
        return mContext;
    }
}
