package com.jallafen.android.common.shadows;

import android.app.ApplicationPackageManager;
import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package manager with the package-monitor callbacks of SDK 34+ accepted. The
 * framework's ShareActionProvider (the share item of AppFragment's menu) registers a
 * PackageMonitor through its ActivityChooserModel, which asks the package manager service for
 * these callbacks; Robolectric has no such service and throws. No package is installed or
 * removed under test, so there is nothing to call back.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageMonitorPackageManager extends ShadowApplicationPackageManager {

    /**
     * Accepts the callback and drops it. Nothing will ever call it back.
     */
    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
    }

    /**
     * Nothing was kept on registering, so there is nothing to remove.
     */
    @Implementation
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
    }
}
