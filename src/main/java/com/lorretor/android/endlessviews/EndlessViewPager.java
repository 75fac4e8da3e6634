package com.lorretor.android.endlessviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Extension of the standard view pager that provides endless scroll functionality to
 * the view pager.
 *
 */
public class EndlessViewPager extends ViewPager implements IEndlessComponent
{

    private int                     mStartPage = 1;
    private IViewPageChangeListener mPageListener = new IViewPageChangeListener(this);

    /**
     * Creates a view pager from a context
     */
    public EndlessViewPager(Context context) {
        super(context);
        // Registered via super, because the override below only stores the external listener for
        // forwarding.
        super.setOnPageChangeListener(mPageListener);
    }

    /**
     * Creates a view pager from an attribute set
     */
    public EndlessViewPager( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        super.setOnPageChangeListener(mPageListener);
    }

    /**
     * Sets the pager adapter for this view
     *
     * @param endlessAdapter    must be an {@link EndlessAdapter}
     */
    @Override
    public void setAdapter( PagerAdapter endlessAdapter )
    {
        if(!(endlessAdapter instanceof EndlessAdapter))
        {
            throw new IllegalStateException("The adapter must be of type endless to work properly");
        }
        super.setAdapter( endlessAdapter );

        // Starting mid-range allows scrolling both ways. For example, a count of 100 starts at
        // page 50.
        mStartPage = endlessAdapter.getCount() / 2;

        setCurrentItem(mStartPage, false);
    }

    /**
     * Sets the on page change listener that we want to use
     */
    @Override
    public void setOnPageChangeListener( ViewPager.OnPageChangeListener listener )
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

    @Override
    public void setStartPage(int page)
    {
        mStartPage = page;
    }

    @Override
    public int getIndexFromStart(int index)
    {
        // Returns a signed offset from the start page. For example, with the start at 50, position
        // 53 gives 3.
        return (index - mStartPage);
    }

    @Override
    public EndlessAdapter getEndlessAdapter()
    {
        return (EndlessAdapter) getAdapter();
    }
}
