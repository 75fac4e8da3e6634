/*
 * Robolectric test, in native graphics mode so that drawing produces real pixels. It renders a
 * BlurView with and without blur and compares alpha on each side of a hard black edge at x = 20.
 * Without blur, the edge stays sharp. With blur, pixels just inside lose opacity and pixels just
 * outside gain it, while pixels far from the edge keep their colour.
 */
package com.lorretor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurViewTest {

    /** A 40x40 BlurView whose child paints its left half black; blur spreads it over the edge. */
    private static Bitmap render(boolean blurEnabled) {
        BlurView blurView = new BlurView(RuntimeEnvironment.getApplication());
        blurView.setBlurEnabled(blurEnabled);
        View half = new View(RuntimeEnvironment.getApplication());
        half.setBackgroundColor(Color.BLACK);
        // 20 px wide and full height, so columns 0 to 19 are black and columns 20 to 39 stay
        // transparent.
        blurView.addView(half, new FrameLayout.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT));
        blurView.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        blurView.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        blurView.draw(canvas);
        // A second frame reuses the view's offscreen buffer.
        blurView.draw(canvas);
        return bitmap;
    }

    @Test
    public void blursItsChildrenAcrossTheEdge() {
        Bitmap sharp = render(false);
        // Columns 19 and 21 straddle the edge; unblurred, one is fully opaque and the other fully
        // clear.
        assertEquals(255, Color.alpha(sharp.getPixel(19, 20)));
        assertEquals(0, Color.alpha(sharp.getPixel(21, 20)));

        Bitmap blurred = render(true);
        int inside = Color.alpha(blurred.getPixel(19, 20));
        int outside = Color.alpha(blurred.getPixel(21, 20));
        assertTrue("inside edge softened: " + inside, inside < 255);
        assertTrue("outside edge shaded: " + outside, outside > 0);
        // Far from the edge the colours stay.
        assertEquals(Color.BLACK, blurred.getPixel(2, 20));
        assertEquals(0, Color.alpha(blurred.getPixel(38, 20)));
    }
}
