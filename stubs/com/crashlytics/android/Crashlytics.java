// Stand-in for the crash-reporting SDK: breadcrumbs, caught exceptions and the user's identity go
// to Logcat (android.util.Log) only. Nothing leaves the machine. A kit built with a disabled core
// and started by Fabric.with turns the logging off.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static volatile boolean sDisabled = false;
    private static String sUserEmail;
    private static String sUserName;

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    @Override
    protected void onStart(Context context) {
        sDisabled = mCore.isDisabled();
    }

    /**
     * Logs before any kit has started too; the real SDK ignores calls made before Fabric.with.
     */
    public static void log(String message) {
        if (!sDisabled) {
            Log.d(TAG, "" + message);
        }
    }

    public static void logException(Throwable throwable) {
        if (!sDisabled) {
            Log.w(TAG, "Non-fatal (user " + sUserName + ", " + sUserEmail + ")", throwable);
        }
    }

    public static void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static void setUserName(String name) {
        sUserName = name;
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}
