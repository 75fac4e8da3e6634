/*
 * Translates raw pager positions into positions relative to the owning component's start page and
 * passes them to an optional external listener. On each page selection it also remembers the
 * selected position, works out how far and in which direction the pager moved, and asks an
 * optional fetcher for next or previous content.
 */
package com.lorretor.android.endlessviews;

import android.support.v4.view.ViewPager;

/**
 * Internal listener interface used to control the page appending when a page changes
 *
 */
public class IViewPageChangeListener implements ViewPager.OnPageChangeListener
{

    /**
     * -1 marks that no page has been selected yet.
     */
    private int              mCurrentPage = -1;
    private ViewPager.OnPageChangeListener mListener;
    private EndlessFetcher   mFetcher;
    private IEndlessComponent mComponent;
    private boolean          forward      = false;
    private int              difference   = 0;

    /**
     * Creates one of these, needs an endless component, that's the Vertical or Horizontal view pager
     */
    public IViewPageChangeListener(IEndlessComponent component)
    {
        mComponent= component;
    }

    /**
     * Sets the external on page change listener interface
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mListener = listener;
    }

    /**
     * Sets the external fetch listener interface
     */
    public void setEndlessFetcher(EndlessFetcher fetcher)
    {
        mFetcher = fetcher;
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    {
        if (mListener != null)
        {
            // The listener gets positions relative to the start page, so pages before it arrive as
            // negative numbers.
            mListener.onPageScrolled(mComponent.getIndexFromStart(position), positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected( int position )
    {
        if (mListener != null)
        {
            mListener.onPageSelected(mComponent.getIndexFromStart(position));
        }

        if (mCurrentPage == -1)
        {
            // On the first selection this makes the difference 0, which is not forward, so
            // fetchPrevious is called with a count of 0.
            mCurrentPage = position;
        }

        // Moving from page 5 to 7 gives a difference of 2 and calls fetchNext(2, ...); moving from
        // 7 to 6 calls fetchPrevious(1, ...).
        difference = (position - mCurrentPage);
        mCurrentPage = position;
        forward = (difference > 0);

        // With a start page of 50, position 52 becomes local index 2.
        int localIndex = mComponent.getIndexFromStart(mCurrentPage);

        if (forward)
        {
            // Forward
            if (mFetcher != null)
            {
                mFetcher.fetchNext(Math.abs(difference), localIndex);
            }

        }
        else if (!forward)
        {
            // Backward
            if (mFetcher != null)
            {
                mFetcher.fetchPrevious(Math.abs(difference), localIndex);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged( int state )
    {
        if (mListener != null)
        {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
