package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class RSUtils {

    /** Runs the render script
     *
     * @param context context
     * @param source bitmap to be blurred
     * @param scale scale, eg, to .2f, default, 1.0f
     * @param radius blur radius
     * @return a new bitmap
     */
    public static Bitmap blur(Context context, Bitmap source, float scale, float radius) {

           // The bitmap is shrunk before blurring. For example, 1080x1920 at 0.2 becomes 216x384.
           // The returned bitmap keeps the scaled size.
           int scaleWidth = Math.round( source.getWidth() * scale );
           int scaleHeight = Math.round( source.getHeight() * scale );
           Bitmap scaledBitmap = Bitmap.createScaledBitmap(source,scaleWidth,scaleHeight,false);

            Bitmap output = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.ARGB_8888);

            // A RenderScript context is created and destroyed on every call.
            RenderScript rs = RenderScript.create(context);

            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, scaledBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, output);
            // ScriptIntrinsicBlur accepts radii only in the range (0, 25].
            theIntrinsic.setRadius(radius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(output);
            rs.destroy();

            return output;

    }

}
