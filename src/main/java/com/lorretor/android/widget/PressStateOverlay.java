package com.lorretor.android.widget;

import android.graphics.Canvas;
import android.view.View;

/**
 * Pressed-state look shared by the PressState views: while a view is pressed, a translucent dark
 * layer is drawn over it, on top of its background and content.
 */
final class PressStateOverlay {

    /** 20% black; dark enough to show the press on light cells, light enough to keep text readable. */
    static final int PRESSED_COLOR = 0x33000000;

    private PressStateOverlay() {
    }

    static void draw(View view, Canvas canvas) {
        if (view.isPressed()) {
            // drawColor blends over the whole clip, so background and content stay visible under
            // the tint.
            canvas.drawColor(PRESSED_COLOR);
        }
    }
}
