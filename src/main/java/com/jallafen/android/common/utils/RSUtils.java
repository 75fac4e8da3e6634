/*
 * Returns a new blurred bitmap. The input is run through RenderScript's intrinsic Gaussian blur at
 * radius 15, and a fresh RenderScript context is created and destroyed on each call.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class RSUtils
{
    /**
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25.
     */
    private static final float BLUR_RADIUS = 15f;
    private static final float BITMAP_SCALE = 1.0f;

    public static Bitmap blur(Context context, Bitmap image)
    {
        // With BITMAP_SCALE at 1.0 the size stays the same, so a 200x100 input gives a 200x100
        // result.
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        image = Bitmap.createScaledBitmap(image, width, height, false);
        // ARGB_8888 uses four bytes per pixel, matching the U8_4 element the blur script is
        // created with.
        Bitmap blurredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(context);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, image);
        Allocation tmpOut = Allocation.createFromBitmap(rs, blurredBitmap);

        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);

        tmpOut.copyTo(blurredBitmap);

        // Destroyed only after copyTo has filled the result bitmap. An exception earlier in the
        // method skips this call.
        rs.destroy();
        return blurredBitmap;
    }
}
