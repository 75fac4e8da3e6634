package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that darkens while it is pressed.
 */
public class PressStateTextView extends TextView {

    public PressStateTextView(Context context) {
        super(context);
    }

    public PressStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressStateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The overlay follows the pressed state even when no drawable reacts to it.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw, so the dark layer lies over both the background and the text.
        PressStateOverlay.draw(this, canvas);
    }
}
