package com.lorretor.android.endlessviews;

/**
 * A pager or list that pages without end over an {@link EndlessAdapter}.
 *
 */
public interface IEndlessComponent
{
    /**
     * Sets the raw position that getIndexFromStart treats as offset 0.
     */
    public void setStartPage(int page);

    /**
     * Converts a raw position of the component to an offset from its start page
     */
    public int getIndexFromStart(int index);

    public EndlessAdapter getEndlessAdapter();

    /**
     * item is a raw position, not an offset from the start page.
     */
    public void setCurrentItem(int item, boolean smoothScroll);
}
