/*
 * Holds one lazily created wrapper around the system vibrator, built from the global context, and
 * fires one-shot vibrations with the call each Android version offers.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.lorretor.android.common.GlobalContext;

/**
 * Vibrates the device, for example when a rest timer runs out.
 */
public class VibratorUtils {

    private static VibratorUtils sInstance;

    private final Vibrator mVibrator;

    public static synchronized VibratorUtils getSharedInstance() {
        if (sInstance == null) {
            sInstance = new VibratorUtils(GlobalContext.getContext());
        }
        return sInstance;
    }

    private VibratorUtils(Context context) {
        // The application context keeps the shared instance from holding on to an activity.
        mVibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Does nothing on a device without a vibrator.
     */
    public void vibrate(long milliseconds) {
        if (mVibrator == null || !mVibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect exists from API 26, where vibrate(long) is deprecated; older versions
        // have only the plain duration call.
        if (Build.VERSION.SDK_INT >= 26) {
            mVibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            mVibrator.vibrate(milliseconds);
        }
    }
}
