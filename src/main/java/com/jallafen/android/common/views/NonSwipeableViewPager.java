package com.jallafen.android.common.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off. While paging is disabled, touches go to the page
 * itself and only setCurrentItem moves between pages.
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * Paging starts enabled, so the pager swipes like a plain ViewPager until
     * setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While paging is off this returns false, so the pager never takes a drag away from the
        // page's own views.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While paging is off, touches that reach the pager are refused, so a swipe cannot turn
        // the page.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
