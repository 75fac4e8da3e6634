/*
 * Pages through days for an endless pager using a list of dates. The list starts as a thirteen-day
 * window around a given day and grows by one day at either end as the pager moves past it. Each
 * page is a LoadingDayView filled with a WorkoutDayAdapter for its date, and clicks on its
 * GroupCell rows go to the WorkoutResponder as event or no-event clicks. Pager positions are
 * mapped through EndlessAdapterUtils, and getStartingIndex finds the given day again after days
 * have been prepended.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.LoadingDayView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessAdapterUtils;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.poweradapter.pager.PowerPagerAdapter;

import java.util.LinkedList;

import org.joda.time.DateTime;

public class EndlessDayAdapter extends PowerPagerAdapter<LinkedList<DateTime>, DateTime, LoadingDayView> implements EndlessAdapter, AdapterView.OnItemClickListener {
    private WorkoutResponder mResponder;
    private EndlessViewPager mViewPager;
    private long mStartTime;
    private long mEndTime;
    private UserWorkoutStatsView.UserStatsChangedListener mListener;
    private int mMonth;
    private DateTime mStartDay;
    private double mIndicatorWidth;

    public EndlessDayAdapter(EndlessViewPager viewPager, UserWorkoutStatsView.UserStatsChangedListener listener, DateTime startingDay) {
        super(LoadingDayView.class);
        mListener = listener;
        mObjects = new LinkedList<DateTime>();
        setViewPager(viewPager);
        setCurrentDay(startingDay);
        WindowManager wm = (WindowManager) viewPager.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        mIndicatorWidth = dm.widthPixels;
    }

    public void setCurrentDay(DateTime day) {
        if (day == null) day = DateUtils.getLenientDay();
        mObjects.clear();
        mMonth = day.getMonthOfYear();
        int dayOfMonth = day.getDayOfMonth();
        // Covers six days before to six days after the given day, 13 in all. For March 3,
        // dayOfMonth is 3, i runs from -3 to 9, and plusDays(i - 3) yields February 25 to March 9.
        for (int i = dayOfMonth - 6; i < dayOfMonth + 7; i++) {
            // Offset from the given day so the range may cross month boundaries
            DateTime time = day.plusDays(i - dayOfMonth);
            // The first and last dates give mStartTime and mEndTime in milliseconds, and the
            // middle one, at index 6, becomes mStartDay.
            if (i == dayOfMonth - 6)
                mStartTime = time.toDateTime().getMillis();
            else if (i == dayOfMonth + 6)
                mEndTime = time.toDateTime().getMillis();
            else if (i == dayOfMonth) {
                mStartDay = time;
            }
            mObjects.add(time);
        }
        notifyDataSetChanged();
    }

    public void setViewPager(EndlessViewPager pager) {
        mViewPager = pager;
    }

    public void setWorkoutResponder(WorkoutResponder responder) {
        mResponder = responder;
    }

    @Override
    public int getStartingIndex() {
        // Searches outward from the middle for the entry whose day of year equals mStartDay's,
        // first upward and then downward. Prepended days shift the start above index 6, so the
        // upward pass finds it. Only the day of year is compared, and 0 is returned when nothing
        // matches.
        for (int i = mObjects.size() / 2; i < mObjects.size(); i++) {
            if (mObjects.get(i).getDayOfYear() == mStartDay.getDayOfYear()) {
                return i;
            }
        }
        for (int i = mObjects.size() / 2 - 1; i > 0; i--) {
            if (mObjects.get(i).getDayOfYear() == mStartDay.getDayOfYear()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getRealCount() {
        return mObjects.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate its pages when the data set changes, so
        // refreshed days are bound again.
        return POSITION_NONE;
    }

    @Override
    public LoadingDayView instantiateItem(ViewGroup viewGroup, final int i) {
        return super.instantiateItem(viewGroup, EndlessAdapterUtils.getPosition(i, mViewPager, this));
    }

    @Override
    public int handleNewPage(int position) {
        // Moving past either end adds one day to the list. Past the end, the day after the last is
        // appended and its index is returned. Before the start, the day before the first is
        // inserted at 0, which shifts every other index by one.
        if (position >= mObjects.size()) {
            DateTime lastDayInQueue = mObjects.get(mObjects.size() - 1);
            mObjects.add(mObjects.size(), lastDayInQueue.plusDays(1));
            return mObjects.size() - 1;
        } else if (position < 0) {
            DateTime firstDayInQueue = mObjects.get(0);
            mObjects.add(0, firstDayInQueue.minusDays(1));
            return 0;
        }
        return position;
    }

    @Override
    protected void setViewData(LoadingDayView view, int position) {
        // A new WorkoutDayAdapter is created for the page's date on each bind, and this adapter
        // listens for clicks on both that adapter and the view.
        WorkoutDayAdapter adapter = new WorkoutDayAdapter(mObjects.get(position), mListener);
        adapter.setOnItemClickListener(this);
        view.setAdapter(adapter);
        view.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only GroupCell rows are handled, and only once a responder is set.
        if (view instanceof GroupCell && mResponder != null) {
            GroupCell cell = (GroupCell) view;
            if (cell.getEvent() != null)
                mResponder.onEventClick(cell.getEvent(), cell.getDate());
            else
                mResponder.onNoEventClick(cell.getDate());
        }
    }

    @Override
    public int getCount() {
        // Reported as Integer.MAX_VALUE so the pager treats the list as unbounded; getRealCount
        // gives the actual list size.
        return Integer.MAX_VALUE;
    }

    public interface WorkoutResponder {
        public void onEventClick(Event event, DateTime date);

        public void onNoEventClick(DateTime date);
    }

    public EndlessViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    public DateTime getItem(int i) {
        // Positions passed in are relative to the start day, so 0 returns the item at the starting
        // index.
        return super.getItem(i + getStartingIndex());
    }

}
