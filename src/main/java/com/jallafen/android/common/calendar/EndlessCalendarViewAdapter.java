package com.jallafen.android.common.calendar;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.endlessviews.VerticalPagerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

/**
 * Endless vertical pages of month grids around a start month. The pages are the shared ring of
 * CalendarViews kept by a CalendarState in month mode; a page's month number is its offset from the
 * start page plus the start month (the lenient chronology rolls numbers past 12 into later years).
 */
public class EndlessCalendarViewAdapter extends VerticalPagerAdapter implements EndlessAdapter, ISelectAdapter {
    private CalendarState<CalendarView> mState;
    private EndlessVerticalViewPager mViewPager;
    private CalendarView.OnDifferentMonthChangeListener mDifferentMonthListener;
    /**
     * The pager position each ring view was last given, so destroying an old position does not
     * remove a view that already shows a newer one.
     */
    private Map<View, Integer> mPositions = new HashMap<View, Integer>();

    public EndlessCalendarViewAdapter(EndlessVerticalViewPager viewPager, DateTime start, CalendarAdapter.OnCellClickListener cellClick) {
        mViewPager = viewPager;
        // The start is made lenient so that month numbers from start month plus offset, such as 14
        // or 0, roll into the next or previous year.
        mState = new CalendarState<CalendarView>(viewPager.getContext(), CalendarState.Mode.MONTH, CalendarView.class, lenient(start));
        mState.setEndlessComponent(viewPager);
        mState.setOnCellClickListener(cellClick);
        mState.setObservable(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Any change in the state rebuilds all pages, since getItemPosition returns
                // POSITION_NONE.
                EndlessCalendarViewAdapter.this.notifyDataSetChanged();
            }
        });
        // Ring view i shows the item at the starting index plus i, the same rule instantiateItem
        // uses for its offset.
        mState.initialize(new CalendarState.Initializer<CalendarView>() {
            @Override
            public void initializeComponent(int index, CalendarView calendarView) {
                calendarView.setCellClickListener(mState);
                calendarView.setMonth(mState.getItem(getStartingIndex() + index), mState.getSelectDay());
            }
        });
    }

    /**
     * Only the chronology changes; the instant and the zone stay those of the given day.
     */
    private static DateTime lenient(DateTime day) {
        return day.withChronology(LenientChronology.getInstance(GregorianChronology.getInstance(day.getZone())));
    }

    public DateTime getStart() {
        return mState.getStart();
    }

    public DateTime getSelectDay() {
        return mState.getSelectDay();
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        return mState.setSelectDay(day);
    }

    /**
     * Moves the pages back to the start page, now showing the month of the given day.
     */
    public void setCurrentDay(DateTime day) {
        mState.setCurrentDay(lenient(day));
        notifyDataSetChanged();
    }

    public void setOnDifferentMonthChangeListener(CalendarView.OnDifferentMonthChangeListener listener) {
        mDifferentMonthListener = listener;
        // The ring views exist already and are reused for every page, so each gets the listener
        // now. instantiateItem sets it again on every reuse.
        for (int i = 0; i < CalendarState.VIEW_COUNT; i++) {
            mState.getView(i).setOnDifferentMonthChangeListener(listener);
        }
    }

    @Override
    public int getStartingIndex() {
        return mState.getStartingIndex();
    }

    @Override
    public int getRealCount() {
        // An unbounded count makes the pager endless. Pages are told apart only by their offset
        // from the start.
        return Integer.MAX_VALUE;
    }

    @Override
    public int handleNewPage(int position) {
        // Months are computed from the offset, nothing is stored per page.
        return position;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages share ring views, so click handling, the month listener and the month are all set
        // again each time a view is handed out.
        int offset = mViewPager.getIndexFromStart(position);
        CalendarView view = mState.getView(offset);
        view.setCellClickListener(mState);
        view.setOnDifferentMonthChangeListener(mDifferentMonthListener);
        view.setMonth(mState.getItem(getStartingIndex() + offset), mState.getSelectDay());
        // The same view can still be attached for another position, and a view that already has a
        // parent cannot be added again.
        if (view.getParent() == null) {
            container.addView(view);
        }
        // Only the latest position counts; destroyItem compares against it.
        mPositions.put(view, position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Integer shown = mPositions.get(object);
        // A view reused for a newer position stays attached when its older position is destroyed.
        if (shown != null && shown == position) {
            container.removeView((View) object);
            mPositions.remove(object);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt on every change, since their months follow the start month.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
