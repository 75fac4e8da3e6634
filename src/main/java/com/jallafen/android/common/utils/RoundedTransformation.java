/*
 * Redraws a Picasso bitmap as a rounded rectangle on a new bitmap of equal size; the clamped
 * shader paints the source's own pixels inside a rect inset by the margin, so the edges are
 * cropped, not scaled.
 */
package com.jallafen.android.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of the image by radius pixels and leaves a
 * transparent border of margin pixels around it.
 */
public class RoundedTransformation implements Transformation {

    private final int mRadius;
    private final int mMargin;

    public RoundedTransformation(int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Canvas canvas = new Canvas(output);
        // For example, a 100x80 source with margin 4 gives the rect (4, 4, 96, 76).
        RectF rect = new RectF(mMargin, mMargin, source.getWidth() - mMargin, source.getHeight() - mMargin);
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);

        // Picasso expects the input to be recycled when a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, e.g. "rounded(radius=8, margin=2)".
        return "rounded(radius=" + mRadius + ", margin=" + mMargin + ")";
    }
}
