package com.lorretor.android.endlessviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view pager whose pages are stacked vertically and swiped up and down. It pages with the
 * standard pager's logic: pages are moved from their horizontal slots onto a vertical stack as
 * they are drawn, and touches have their axes exchanged on the way in.
 *
 */
public class VerticalViewPager extends ViewPager
{

    public VerticalViewPager(Context context)
    {
        super(context);
        setupUI();
    }

    public VerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI();
    }

    private void setupUI()
    {
        // The transformer runs for every page on each scroll. It is what moves the pages onto the
        // vertical stack.
        setPageTransformer(true, new VerticalPageTransformer());
        // The edge glow would show at the left and right sides.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Sets the pager adapter for this view
     */
    public void setAdapter(VerticalPagerAdapter adapter)
    {
        super.setAdapter(adapter);
    }

    @Override
    public boolean canScrollHorizontally(int direction)
    {
        // Pages never move sideways, so no horizontal scrolling is reported.
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        // The inherited logic scrolls along the horizontal axis, so its answer is reported as
        // vertical scrolling.
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // swapXY changes ev in place rather than copying it.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The children get the event with their own axes.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Maps a vertical move onto the horizontal axis the pager logic reads, scaled so that a full
     * pager height counts as a full pager width. Applying it twice restores the event.
     */
    private MotionEvent swapXY(MotionEvent ev)
    {
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is 0. The event passes unchanged, because scaling by a zero size
        // would give NaN or infinite coordinates.
        if (width == 0 || height == 0)
        {
            return ev;
        }
        // For example, in a 1080×1920 pager, y 960 becomes x 540, and x 540 becomes y 960.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    /**
     * Cancels each page's horizontal slot and moves it by its offset in page heights instead.
     */
    private static class VerticalPageTransformer implements ViewPager.PageTransformer
    {
        @Override
        public void transformPage(View page, float position)
        {
            // position is the page's offset in page widths, for example 1 for the next page. A
            // 1080 px page at 1 is moved back 1080 and down one page height.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
