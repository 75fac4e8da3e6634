/*
 * Drives the endless horizontal and vertical pagers in Robolectric with a small adapter whose list
 * of days grows by one day at either end when a page falls outside it. Each test shows the pager
 * in a 100 by 200 activity, attaches the adapter and a fetch recorder, and runs the main looper so
 * that layout and posted work finish before pages are checked. Pages are found by their pager
 * position, which instantiateItem stores as the view tag. The recorder's log is compared with the
 * fetch calls the pager is expected to make.
 */
package com.lorretor.android.endlessviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndlessPagersTest {

    /** Days -1, 0 and 1 around a start day 0; grows by one day at either end on demand. */
    static class DaysAdapter extends VerticalPagerAdapter implements EndlessAdapter {
        /**
         * Holds the days in pager order. At first index 1 holds day 0; a prepend shifts every
         * index by one, so getStartingIndex moves with it.
         */
        final LinkedList<Integer> mDays = new LinkedList<Integer>(Arrays.asList(-1, 0, 1));
        final IEndlessComponent mComponent;

        DaysAdapter(IEndlessComponent component) {
            mComponent = component;
        }

        /**
         * Reports the largest int so the pager can move far in both directions; the tests expect
         * it to start halfway, at Integer.MAX_VALUE / 2.
         */
        @Override public int getCount() { return Integer.MAX_VALUE; }
        @Override public int getStartingIndex() { return mDays.indexOf(0); }
        @Override public int getRealCount() { return mDays.size(); }

        /**
         * Maps a list index to a valid one, growing the list by exactly one day when the index is
         * past either end. With [-1, 0, 1], index 3 appends 2 and returns 3, and index -1 prepends
         * -2 and returns 0; an index two or more past the end still gets only one new day.
         */
        @Override
        public int handleNewPage(int position) {
            if (position >= mDays.size()) {
                mDays.addLast(mDays.getLast() + 1);
                return mDays.size() - 1;
            } else if (position < 0) {
                mDays.addFirst(mDays.getFirst() - 1);
                return 0;
            }
            return position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The horizontal pager maps its position through EndlessAdapterUtils. Any other
            // component gives the offset from the start, which is added to the current index of
            // day 0 and passed to handleNewPage. Example: with [-1, 0, 1] and an offset of 2,
            // index 1 + 2 = 3 appends day 2.
            int index = mComponent instanceof EndlessViewPager
                    ? EndlessAdapterUtils.getPosition(position, (EndlessViewPager) mComponent, this)
                    : handleNewPage(getStartingIndex() + mComponent.getIndexFromStart(position));
            TextView view = new TextView(container.getContext());
            view.setText(String.valueOf(mDays.get(index)));
            // Tagging the view with its pager position lets shownDay find it with findViewWithTag.
            view.setTag(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) { return view == object; }
    }

    static class Fetches implements EndlessFetcher {
        final List<String> mCalls = new ArrayList<String>();
        @Override public void fetchNext(int count, int localIndex) { mCalls.add("next " + count + " " + localIndex); }
        @Override public void fetchPrevious(int count, int localIndex) { mCalls.add("previous " + count + " " + localIndex); }
    }

    /**
     * Throws a NullPointerException if no page carries that position as its tag.
     */
    private static String shownDay(ViewGroup pager, int position) {
        return ((TextView) pager.findViewWithTag(position)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so setAdapter and setCurrentItem finish their
        // layout before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void horizontalPagerPagesPastBothEndsOfItsDays() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EndlessViewPager pager = new EndlessViewPager(activity);
        activity.setContentView(pager, new FrameLayout.LayoutParams(100, 200));
        DaysAdapter adapter = new DaysAdapter(pager);
        pager.setAdapter(adapter);
        Fetches fetches = new Fetches();
        pager.setFetchListener(fetches);
        idle();
        int start = Integer.MAX_VALUE / 2;
        assertEquals(start, pager.getCurrentItem());
        assertEquals("0", shownDay(pager, start));

        // Step by step past the last day, then jump back past the first one.
        for (int i = 1; i <= 3; i++) {
            // Passing false jumps without animation; the three moves reach days 1, 2 and 3.
            pager.setCurrentItem(start + i, false);
            idle();
        }
        assertEquals("3", shownDay(pager, start + 3));
        pager.setCurrentItem(start - 4, false);
        idle();
        assertEquals("-4", shownDay(pager, start - 4));
        assertEquals("-3", shownDay(pager, start - 3));
        // After the jump the list starts at -5, one day beyond the -4 the pager shows.
        assertEquals(-5, (int) adapter.mDays.getFirst());
        // Each step gives one forward fetch of count 1, with local index 1, 2 and 3. The backward
        // fetch has count 7, the distance from start + 3 to start - 4, and local index -4.
        assertEquals("[next 1 1, next 1 2, next 1 3, previous 7 -4]", fetches.mCalls.toString());
    }

    @Test
    public void verticalPagerPagesOnAnUpwardSwipePastTheLastDay() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EndlessVerticalViewPager pager = new EndlessVerticalViewPager(activity);
        activity.setContentView(pager, new FrameLayout.LayoutParams(100, 200));
        pager.setAdapter(new DaysAdapter(pager));
        Fetches fetches = new Fetches();
        pager.setFetchListener(fetches);
        idle();
        int start = Integer.MAX_VALUE / 2;
        // Moves to day 1, the last of the initial days, before the swipe; this move gives the
        // first fetch in the log.
        pager.setCurrentItem(start + 1, false);
        idle();

        long t = SystemClock.uptimeMillis();
        // The finger moves up from y = 180 to y = 20, which is 160 of the pager's 200 pixels. The
        // events are 10 ms apart and end with ACTION_UP at the same spot.
        float[] ys = {180, 150, 90, 20, 20};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // The down time stays t for the whole gesture while the event time grows; x is 50, the
            // middle of the 100 pixel width.
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, actions[i], 50, ys[i], 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
        // The settle scroll advances as the pager draws; at its end the pager fills in pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The bitmap matches the pager's layout size so the decor view can be drawn off screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        activity.getWindow().getDecorView().draw(canvas);
        activity.getWindow().getDecorView().draw(canvas);
        idle();

        // The upward swipe moves one page forward, from start + 1 to start + 2, and day 3 is built
        // as its neighbour.
        assertEquals(start + 2, pager.getCurrentItem());
        assertEquals("2", shownDay(pager, start + 2));
        assertEquals("3", shownDay(pager, start + 3));
        // The page left behind sits one page height above.
        assertEquals(-200f, pager.findViewWithTag(start + 1).getTranslationY(), 0.5f);
        // The second entry comes from the swipe.
        assertEquals("[next 1 1, next 1 2]", fetches.mCalls.toString());
    }
}
