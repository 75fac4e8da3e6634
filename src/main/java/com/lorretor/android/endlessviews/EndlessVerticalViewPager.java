package com.lorretor.android.endlessviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Extension of the vertical view pager that provides endless scroll functionality to
 * the vertical view pager.
 *
 */
public class EndlessVerticalViewPager extends VerticalViewPager implements IEndlessComponent
{

    private int                     mStartPage    = 1;
    private IViewPageChangeListener mPageListener = new IViewPageChangeListener(this);

    /**
     * Creates a view pager from a context
     */
    public EndlessVerticalViewPager(Context context)
    {
        super(context);
        // Goes through super so the internal listener stays installed. The overridden setter only
        // stores the caller's listener for forwarding.
        super.setOnPageChangeListener(mPageListener);
    }

    /**
     * Creates a view pager from an attribute set
     */
    public EndlessVerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        super.setOnPageChangeListener(mPageListener);
    }

    /**
     * Sets the pager adapter for this view
     *
     * @param endlessAdapter    must be an {@link EndlessAdapter}
     */
    @Override
    public void setAdapter(VerticalPagerAdapter endlessAdapter)
    {
        if (!(endlessAdapter instanceof EndlessAdapter))
        {
            throw new IllegalStateException("The adapter must be of type endless to work properly");
        }
        super.setAdapter(endlessAdapter);

        // Starting mid-range leaves room to scroll both ways. For example, a count of 100 starts
        // at page 50, and an odd count of 7 starts at 3.
        mStartPage = endlessAdapter.getCount() / 2;

        // Setting the current item may fire onPageSelected, and the first call only records the
        // page as the baseline.
        setCurrentItem(mStartPage, false);
    }

    /**
     * Sets the on page change listener that we want to use
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mPageListener.setOnPageChangeListener(listener);
    }

    /**
     * Sets the fetch listener, this is different from a standard
     * OnPageChangeListener but is the important part to provide
     * endlessness.
     */
    public void setFetchListener(EndlessFetcher listener)
    {
        mPageListener.setEndlessFetcher(listener);
    }

    /**
     * Sometimes its useful to have a page other than page zero act as
     * the start of pages. You can override this and change it if needs
     * be.
     */
    @Override
    public void setStartPage(int page)
    {
        mStartPage = page;
    }

    @Override
    public int getIndexFromStart(int index)
    {
        // Maps raw positions to offsets from the start page. For example, with the start at 50,
        // position 48 gives -2.
        return (index - mStartPage);
    }

    @Override
    public EndlessAdapter getEndlessAdapter()
    {
        return (EndlessAdapter) getAdapter();
    }
}
