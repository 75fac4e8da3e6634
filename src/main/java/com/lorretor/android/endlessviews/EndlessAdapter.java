package com.lorretor.android.endlessviews;

/**
 * Adapter of an endless component. It reports a near-endless count to its view, while it holds
 * only getRealCount() items and grows them on demand through handleNewPage.
 *
 */
public interface EndlessAdapter
{
    /**
     * The count the view pages through, usually Integer.MAX_VALUE
     */
    public int getCount();

    /**
     * Index of the item shown at the component's start page
     */
    public int getStartingIndex();

    /**
     * Number of items the adapter really holds
     */
    public int getRealCount();

    /**
     * Makes room for an item index that may lie before or after the items held, and returns the
     * index the item has once it is there.
     */
    public int handleNewPage(int position);
}
