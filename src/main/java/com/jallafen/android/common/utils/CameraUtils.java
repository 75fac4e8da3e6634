package com.jallafen.android.common.utils;

import android.graphics.BitmapFactory;

public class CameraUtils {

    /**
     * Largest power of two by which the image of the given (bounds-only) options can be
     * downsampled while both sides stay at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Returns 1 when neither side exceeds the requested size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // E.g. 4000x3000 asked at 1000x750 gives 2, then 4. At 8, 2000/8 = 250 falls below
            // 1000, so the result 4 decodes to 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
