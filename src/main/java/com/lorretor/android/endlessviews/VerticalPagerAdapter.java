package com.lorretor.android.endlessviews;

import android.support.v4.view.PagerAdapter;

/**
 * Pager adapter whose pages fill the pager both in width and in height
 *
 */
public abstract class VerticalPagerAdapter extends PagerAdapter
{
    /**
     * @param position Position index to retrieve the page width for
     * @return the ratio of the page's width to the total pager's width.
     * A value of 1.f means the page fills the pager, while smaller values
     * allow for more than one page to be visible at once.
     */
    @Override
    public float getPageWidth(int position)
    {
        // Always fills the full width.
        return 1.f;
    }

    /**
     * @param position Position index to retrieve the page height for
     * @return the ratio of the page's height to the total pager's height.
     * A value of 1.f means the page fills the pager, while smaller values
     * allow for more than one page to be visible at once.
     */
    public float getPageHeight(int position)
    {
        // Always fills the full height. Override this to show more than one page at once.
        return 1.f;
    }

}
