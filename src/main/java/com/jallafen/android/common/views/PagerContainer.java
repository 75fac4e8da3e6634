package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around a ViewPager that is narrower than the frame, so the neighbouring pages show beside
 * the current one. Touches anywhere in the frame are passed to the pager, and the frame redraws
 * while the pager scrolls so the pages outside the pager's own bounds follow.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private final Point mCenter = new Point();
    private final Point mInitialTouch = new Point();
    private boolean mNeedsRedraw = false;

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Pages outside the pager's bounds are only drawn with clipping off.
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first ViewPager child is used and listened to; any later one is left alone.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewPager) {
                mPager = (ViewPager) getChildAt(i);
                mPager.addOnPageChangeListener(this);
                break;
            }
        }
        // Checked right after inflation, so a layout without a ViewPager child fails here and not
        // at the first touch.
        if (mPager == null) {
            throw new IllegalStateException("PagerContainer needs a ViewPager child");
        }
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Touches are shifted toward this point, so they land inside the pager only while the
        // pager sits at the frame's centre.
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch outside the pager is moved to the pager's centre, keeping the distance the
        // finger travelled, so swiping on a neighbouring page turns the pages too.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialTouch.x = (int) ev.getX();
                mInitialTouch.y = (int) ev.getY();
            // No break above: the down event is shifted too, and later moves keep the same offset.
            // E.g. down at (40, 300) with the centre at (200, 300) shifts by +160, so a move to
            // (10, 300) reaches the pager at (170, 300).
            default:
                ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
                break;
        }
        // offsetLocation changes ev itself, so the pager receives the shifted coordinates.
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraws only while a scroll is under way, so pages drawn outside the pager move with it.
        if (mNeedsRedraw) invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Dragging or settling turns redraws on; idle turns them off.
        mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
    }
}
