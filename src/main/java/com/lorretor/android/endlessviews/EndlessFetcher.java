package com.lorretor.android.endlessviews;

/**
 * Told when an endless component moves, so more data can be fetched for the side it moves to.
 *
 */
public interface EndlessFetcher
{
    /**
     * @param count         number of pages moved forward
     * @param localIndex    new page, relative to the start page
     */
    public void fetchNext(int count, int localIndex);

    /**
     * @param count         number of pages moved back
     * @param localIndex    new page, relative to the start page
     */
    public void fetchPrevious(int count, int localIndex);
}
