package com.jallafen.android.common.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Darkens each of red, green and blue by delta (on the 0-255 scale), stopping at black and
     * keeping the alpha: 0xFF8040C0 with delta 63 gives 0xFF410181.
     */
    public static int darkerColorWithDelta(int color, float delta) {
        int red = darken(Color.red(color), delta);
        int green = darken(Color.green(color), delta);
        int blue = darken(Color.blue(color), delta);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    private static int darken(int channel, float delta) {
        // A fractional delta is rounded per channel, so 100 - 10.5 gives 90. Anything below zero
        // becomes 0.
        return Math.max(0, Math.round(channel - delta));
    }
}
