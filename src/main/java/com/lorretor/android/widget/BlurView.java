/*
 * Draws a layout's children blurred: while blur is on and the view has a size, each draw pass
 * renders the children into an offscreen bitmap, blurs it through RSUtils.blur and paints the
 * result over the whole view. Blur strength and the working resolution come from XML attributes or
 * setters, and each setter that changes the picture invalidates the view so the next pass uses it.
 * Touches reach the children only when touch is enabled.
 */
package com.lorretor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lorretor.android.blurview.R;

/**
 * A FrameLayout container that blurs all its children.
 */
public class BlurView extends FrameLayout {


    /**
     * Defaults used when no attribute overrides them: blur on, touches off, full-size bitmap,
     * radius 15.
     */
    private boolean enabled = true;
    private boolean touchEnabled = false;
    private float mBitmapScale = 1;
    private float mBlurRadius = 15;

    public BlurView(Context context) {
        super(context);
        setupUI(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context, attrs);
    }

    /**
     * Each attribute falls back to the field's current value, so a missing attribute keeps the
     * default above.
     */
    protected void setupUI(Context context, AttributeSet attrs) {
        if( attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlurView );
            if( a != null ){
                this.enabled = a.getBoolean(R.styleable.BlurView_enabled, this.enabled );
                this.touchEnabled = a.getBoolean(R.styleable.BlurView_touchEnabled, this.touchEnabled );
                this.mBitmapScale = a.getFloat(R.styleable.BlurView_bitmapScale, this.mBitmapScale);
                this.mBlurRadius = a.getFloat(R.styleable.BlurView_blurRadius, this.mBlurRadius);
            }
        }
    }

    public void setBlurEnabled( boolean enabled ) {
        this.enabled = enabled;
        invalidate();
    }

    public void setBitmapScale( float scale ) {
        this.mBitmapScale = scale;
        invalidate();
    }
    public void setBlurRadius( float radius ) {
        this.mBlurRadius = radius;
        invalidate();
    }
    /**
     * No invalidate, since this affects only touch dispatch, not drawing.
     */
    public void setTouchEnabled( boolean enabled ) {
        this.touchEnabled = enabled;
    }

    /**
     * Offscreen copy of the children, kept between frames and sized to the view at creation.
     */
    private Bitmap mBitmap;
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if( enabled ) {
            if( getWidth() > 0 && getHeight() > 0 ) {
                // Created lazily and dropped by onLayout when the size changes, so a new one
                // matches the current size.
                if( mBitmap == null)
                    mBitmap = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(mBitmap);
                // The reused bitmap still holds the last frame, so it is cleared to transparent
                // before the children are drawn again.
                bitmapCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                // Draw the children onto the offscreen bitmap.
                super.dispatchDraw(bitmapCanvas);

                // Blur the bitmap
                Bitmap blurred = RSUtils.blur(getContext(),mBitmap,mBitmapScale,mBlurRadius);

                // Draw the  bitmap onto the canvas that was passed to this View
                canvas.drawBitmap(blurred, null, new Rect(0, 0, getWidth(), getHeight()), null);
            } else {
                // With zero width or height no bitmap can be made, so children are drawn normally.
                super.dispatchDraw(canvas);
            }
        } else {
            // Turning blur off frees the offscreen bitmap; a later enable creates a fresh one.
            if( mBitmap != null) mBitmap.recycle();
            mBitmap = null;
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(changed) {
            // A stale bitmap would have the old size; clearing it makes the next draw allocate one
            // at the new size.
            mBitmap = null;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so children get no touches at all.
        if( !touchEnabled )
            return false;
        return super.dispatchTouchEvent(ev);
    }

}
