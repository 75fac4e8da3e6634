/*
 * Draws one horizontal line per pager page and keeps the highlighted line in step with the pager's
 * selection; setViewPager registers this view as the pager's listener, page events update
 * mCurrentPage and redraw, and onMeasure sizes the row from the line width, gap, padding and
 * stroke width.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of short lines, one per page of a ViewPager; the line of the current page is drawn in the
 * selected colour. It listens to the pager itself and passes the page events on to the listener
 * set with setOnPageChangeListener.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Index of the highlighted line; onDraw clamps it when the adapter shrinks.
     */
    private int mCurrentPage;
    /**
     * When true, the lines are centred in the padded width; otherwise they start at the left
     * padding.
     */
    private boolean mCentered = true;
    private float mLineWidth;
    private float mGapWidth;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults are 12dp lines, 4dp gaps and a 1dp stroke, scaled by screen density.
        float density = context.getResources().getDisplayMetrics().density;
        mLineWidth = 12 * density;
        mGapWidth = 4 * density;
        mPaintUnselected.setColor(Color.argb(0x88, 0xFF, 0xFF, 0xFF));
        mPaintSelected.setColor(Color.WHITE);
        setStrokeWidth(density);
    }

    public void setCentered(boolean centered) {
        mCentered = centered;
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    public void setGapWidth(float gapWidth) {
        mGapWidth = gapWidth;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        mPaintSelected.setStrokeWidth(strokeWidth);
        mPaintUnselected.setStrokeWidth(strokeWidth);
        // Layout is requested as well as a redraw, because onMeasure derives the height from the
        // stroke width.
        requestLayout();
        invalidate();
    }

    public void setSelectedColor(int color) {
        mPaintSelected.setColor(color);
        invalidate();
    }

    public void setUnselectedColor(int color) {
        mPaintUnselected.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Passing the same pager again returns early, so the listener is never added twice.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // Starts from the pager's current item, since no onPageSelected arrives for it.
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    private int getCount() {
        // No pager or no adapter counts as zero pages, which onDraw treats as nothing to draw.
        if (mViewPager == null) return 0;
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) {
            return;
        }
        if (mCurrentPage >= count) {
            mCurrentPage = count - 1;
        }

        final float lineAndGap = mLineWidth + mGapWidth;
        // With 3 pages, 12px lines and 4px gaps, lineAndGap is 16 and the row is 3*16 - 4 = 44px,
        // with no gap after the last line.
        final float indicatorWidth = (count * lineAndGap) - mGapWidth;
        float left = getPaddingLeft();
        if (mCentered) {
            // Centring shifts by half the spare width: 100px inside the padding and a 44px row
            // give left = paddingLeft + 50 - 22 = paddingLeft + 28.
            left += ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2f) - (indicatorWidth / 2f);
        }
        final float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            float startX = left + (i * lineAndGap);
            canvas.drawLine(startX, y, startX + mLineWidth, y, i == mCurrentPage ? mPaintSelected : mPaintUnselected);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getCount();
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * mLineWidth + (count - 1) * mGapWidth);
        // resolveSize keeps these sizes unless the parent's spec is exact, or is at-most and
        // smaller.
        int height = (int) Math.ceil(mPaintSelected.getStrokeWidth() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll events are only relayed; the highlight moves on selection, not while dragging.
        if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The new page is stored and redrawn before the outer listener hears of it.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }
}
