package com.lorretor.android.endlessviews;

import android.content.Context;
import android.util.AttributeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Extension of the sticky header list view that scrolls without end both ways: it starts in the
 * middle of its adapter's near-endless count.
 *
 */
public class EndlessStickyListView extends StickyListHeadersListView implements IEndlessComponent
{

    /**
     * Raw row of the adapter's starting item. getIndexFromStart measures offsets from it.
     */
    private int mStartPage = 0;

    public EndlessStickyListView(Context context)
    {
        super(context);
    }

    public EndlessStickyListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EndlessStickyListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the adapter for this view
     *
     * @param endlessAdapter    must be an {@link EndlessAdapter}
     */
    @Override
    public void setAdapter(StickyListHeadersAdapter endlessAdapter)
    {
        if (!(endlessAdapter instanceof EndlessAdapter))
        {
            // getEndlessAdapter casts without checking and relies on this check.
            throw new IllegalStateException("The adapter must be of type endless to work properly");
        }
        super.setAdapter(endlessAdapter);

        // The adapter's starting item sits at the middle row, so the list scrolls both ways.
        mStartPage = endlessAdapter.getCount() / 2;
        // Selected after the adapter is set, so the row exists. A count of Integer.MAX_VALUE puts
        // the start at row 1073741823.
        setSelection(mStartPage);
    }

    @Override
    public void setStartPage(int page)
    {
        // Does not scroll; it only moves the zero point of getIndexFromStart. The next setAdapter
        // overwrites it.
        mStartPage = page;
    }

    @Override
    public int getIndexFromStart(int index)
    {
        // Negative for rows before the start: row 98 with start 100 gives -2.
        return (index - mStartPage);
    }

    @Override
    public EndlessAdapter getEndlessAdapter()
    {
        return (EndlessAdapter) getAdapter();
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll)
    {
        if (smoothScroll)
        {
            smoothScrollToPosition(item);
        }
        else
        {
            setSelection(item);
        }
    }
}
