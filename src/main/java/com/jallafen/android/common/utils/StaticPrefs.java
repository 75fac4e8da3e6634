/*
 * Gives static access to the application's default SharedPreferences. The instance is fetched on
 * first use and cached in a static field. Getters catch any Throwable and return the caller's
 * default, and setters commit each change synchronously.
 */
package com.jallafen.android.common.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jallafen.android.common.app.Application;

public class StaticPrefs
{
    private static SharedPreferences mPreferences;

    public static android.content.SharedPreferences getPreferences() {
        // Needs Application.getInstance() to return a context on the first call. Later calls reuse
        // the cached instance.
        if(mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        }

        return mPreferences;
    }

    public static Boolean getBool(String key, Boolean defaultValue)
    {
        // A key stored with a different type makes the typed getter throw ClassCastException. For
        // example, getBool on a key holding a string returns defaultValue.
        try {
            return getPreferences().getBoolean(key, defaultValue);
        } catch(Throwable ignore) {
            return defaultValue;
        }
    }

    public static void putBoolean(String key, Boolean val) {
        // commit() writes to storage before returning, so each put or remove blocks the calling
        // thread until the write is done.
        getPreferences().edit().putBoolean(key, val).commit();
    }

    public static void putString(String key, String val) {
        getPreferences().edit().putString(key, val).commit();
    }

    public static String getString(String key, String defaultValue)
    {
        try {
            return getPreferences().getString(key, defaultValue);
        } catch(Throwable ignore) {
            return defaultValue;
        }
    }

    public static long getLong(String key, long defaultValue)
    {
        try {
            return getPreferences().getLong(key, defaultValue);
        } catch(Throwable ignore) {
            return defaultValue;
        }
    }

    public static void putLong(String key, long val) {
        getPreferences().edit().putLong(key, val).commit();
    }

    /**
     * The int result is boxed, so callers get an Integer even though the default is a primitive
     * int.
     */
    public static Integer getInt(String key, int defaultValue)
    {
        try {
            return getPreferences().getInt(key, defaultValue);
        } catch(Throwable ignore) {
            return defaultValue;
        }
    }

    public static void putInt(String key, int val) {
        getPreferences().edit().putInt(key, val).commit();
    }

    /**
     * Removing a key that is absent still commits, and later getters return their defaults for it.
     */
    public static void remove(String key) {
        getPreferences().edit().remove(key).commit();
    }

}
