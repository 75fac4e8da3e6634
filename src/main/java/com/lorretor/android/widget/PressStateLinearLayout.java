package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that darkens while it is pressed.
 */
public class PressStateLinearLayout extends LinearLayout {

    public PressStateLinearLayout(Context context) {
        super(context);
    }

    public PressStateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressStateLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The overlay follows the pressed state even when no drawable reacts to it.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // In dispatchDraw rather than onDraw, so the layer covers the children; a ViewGroup with
        // no background may skip onDraw.
        PressStateOverlay.draw(this, canvas);
    }
}
