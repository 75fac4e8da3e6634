package com.lorretor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that darkens while it is pressed.
 */
public class PressStateFrameLayout extends FrameLayout {

    private boolean mHighlighted;

    public PressStateFrameLayout(Context context) {
        super(context);
    }

    public PressStateFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressStateFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A highlighted view keeps the pressed look while it is not pressed.
     */
    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
        // The highlight is read only while drawing, so a redraw is needed for it to show or go.
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The overlay follows the pressed state even when no drawable reacts to it.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after super.dispatchDraw, so the layer covers the children as well as the
        // background.
        super.dispatchDraw(canvas);
        // While pressed, PressStateOverlay.draw below darkens already; drawing here too would
        // double the layer to about 40% black.
        if (mHighlighted && !isPressed()) {
            canvas.drawColor(PressStateOverlay.PRESSED_COLOR);
        }
        PressStateOverlay.draw(this, canvas);
    }
}
