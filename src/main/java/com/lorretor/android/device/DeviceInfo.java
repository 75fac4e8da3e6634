package com.lorretor.android.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.lorretor.android.common.GlobalContext;

/**
 * Screen density, screen size and platform level of the device.
 */
public class DeviceInfo {

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dip(int dp, Context context) {
        // For example, 10 dp at density 1.5 gives 15 px, and at density 1.33 it gives 13.3,
        // rounded to 13.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getMetrics(context)));
    }

    /**
     * Same as dip, with the global context (or the system metrics before it is initialized).
     */
    public static int dp(int dp) {
        return dip(dp, GlobalContext.getContext());
    }

    /**
     * Converts pixels back to density-independent pixels.
     */
    public static float px(float px, Context context) {
        // Not rounded: 15 px at density 1.5 gives 10.0.
        return px / getMetrics(context).density;
    }

    public static boolean isAboveOrEqualToApiLevel(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * The given percentage of the screen width, in pixels.
     */
    public static int getScreenWidth(int percent) {
        // Integer arithmetic that multiplies before dividing, so the result is truncated. For
        // example, 1080 px at 50 gives 540.
        return getMetrics(GlobalContext.getContext()).widthPixels * percent / 100;
    }

    /**
     * The given percentage of the screen height, in pixels.
     */
    public static int getScreenHeight(int percent) {
        return getMetrics(GlobalContext.getContext()).heightPixels * percent / 100;
    }

    private static DisplayMetrics getMetrics(Context context) {
        // A null context, as before GlobalContext is initialized, uses the system's display
        // metrics.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics();
    }
}
