package com.lorretor.android.endlessviews;

/**
 * Helpers for adapters of endless components
 *
 */
public class EndlessAdapterUtils
{
    /**
     * Maps a raw pager position to the index of the adapter's item for it. The pager's offset from
     * its start page is added to the adapter's starting index, and the adapter grows when that
     * lands outside the items it holds.
     */
    public static int getPosition(int pagerPosition, EndlessViewPager pager, EndlessAdapter adapter)
    {
        // For example, starting index 3 and a pager two pages before its start give position 1.
        int position = adapter.getStartingIndex() + pager.getIndexFromStart(pagerPosition);

        // handleNewPage adds one item at the end it is asked past, so a jump over several missing
        // items asks once per item. The last call returns the index of the farthest, the page's.
        int missing = (position < 0) ? -position : position - adapter.getRealCount() + 1;
        // For a position already held, missing is 0 or less, so only the final call runs. Position
        // 7 with 5 held makes three calls, for 5, 6 and 7.
        for (int i = 1; i < missing; i++)
        {
            adapter.handleNewPage(position);
        }
        return adapter.handleNewPage(position);
    }
}
