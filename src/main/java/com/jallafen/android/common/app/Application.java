/*
 * An Application subclass that keeps a static reference to itself, so code without a Context can
 * read resources and post work through a shared Handler. onCreate sets up, in order: crash
 * reporting, dialog theming, the Joda-Time zone provider, cookie handling, logging switches, the
 * database and exercise managers, the Facebook SDK, and the cache, API and resource singletons.
 * The static helpers work only after onCreate has stored the context. attachBaseContext installs
 * MultiDex before onCreate runs.
 */
package com.jallafen.android.common.app;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.activeandroid.app.AAApplication;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.util.AALog;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.jallafen.android.common.database.ExerciseManager;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Cache;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.facebook.FacebookSdk;
import com.lorretor.android.common.GlobalContext;
import com.lorretor.android.dialogs.AlertThemeOptions;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powercookiemonster.FuzzyConfig;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.util.FZConfig;

import io.fabric.sdk.android.Fabric;

/**
 * Main application subclass.
 *
 */
public class Application extends AAApplication {
    /**
     * Android builds the Application object on the main thread, so this Handler is bound to the
     * main looper.
     */
    private Handler mainThreadHandler = new Handler();

    public static Handler getHandler() {
        // Usable only after onCreate; before that getInstance returns null.
        return ((Application) getInstance()).mainThreadHandler;
    }

    private static Context mContext;

    public static boolean sendData = true;
    public static boolean useModifiedSince = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any other setup so the static helpers work for the rest of onCreate.
        mContext = this;

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        Fabric.with(this, crashlyticsKit);

        DialogModule.setGlobalThemeOptions(new AlertThemeOptions());

        // The property has to be set before Joda-Time first resolves a time zone, or the default
        // provider is used.
        System.setProperty("org.joda.time.DateTimeZone.Provider", "com.jallafen.android.common.utils.FastDateTimeZoneProvider");
        // The sync manager is created before the cookie manager is used, and sync() flushes the
        // accept setting.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieSyncManager.sync();

        FuzzyCookieMonster.initialize(this);
        FuzzyCookieMonster.setDomain("");
        FuzzyConfig.DEBUG_ON = false;
        FZConfig.setDebugMode(false);
        Bundler.setsUseConstraints(true);

        AALog.setEnabled(false);
        GlobalContext.initialize(this);
        // Called only so that these singletons are created at startup.
        SingleDBManager.getSharedInstance();
        ExerciseManager.getSharedInstance();

        FacebookSdk.sdkInitialize(this);

        Cache.getInstance(this);
        Api.getInstance();
        Resource.getInstance();
    }

    public static Context getInstance() {
        return mContext;
    }

    public static float getDimension(int resource) {
        return mContext.getResources().getDimension(resource);
    }

    public static int getColorForResource(int resouce) {
        return mContext.getResources().getColor(resouce);
    }

    /**
     * Any failure, such as an unknown id or a call made before onCreate, returns an empty string
     * instead of throwing.
     */
    public static String getResourceString(int resId) {
        try {
            return mContext.getString(resId);
        } catch (Throwable t) {
            return "";
        }
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }
}
