package com.jallafen.android.common.interfaces;

/**
 * Told when a value changes; bundleKey names the value ("time", "time_set").
 */
public interface OnValueChangedListener {
    /**
     * One method serves several values, told apart by bundleKey.
     */
    void onValueChanged(double value, String bundleKey);
}
