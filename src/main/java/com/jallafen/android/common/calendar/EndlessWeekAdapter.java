/*
 * Adapts a week-mode CalendarState, which holds a pool of WeekView instances, to an endless
 * ViewPager whose middle page is the starting week. Each page position becomes a week offset from
 * the middle, and the pooled view for that offset is attached if needed and reset to that week's
 * start day and the current selection. Selection, current-day changes and cell clicks are
 * delegated to the state, whose observer calls this adapter's notifyDataSetChanged.
 */
package com.jallafen.android.common.calendar;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.calendar.CalendarAdapter.OnCellClickListener;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.lorretor.android.endlessviews.EndlessAdapter;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.util.FZLog;

import org.joda.time.DateTime;

public class EndlessWeekAdapter extends PagerAdapter implements EndlessAdapter, ISelectAdapter {
    private CalendarState<WeekView> mState;

    public EndlessWeekAdapter(EndlessViewPager viewPager, DateTime startingDay, OnCellClickListener weekCellClick) {
        mState = new CalendarState<WeekView>(Application.getInstance(), CalendarState.Mode.WEEK, WeekView.class, startingDay);
        // The pager must be set before anything calls setCurrentDay on the state, because that
        // method reads it.
        mState.setEndlessComponent(viewPager);
        mState.setOnCellClickListener(weekCellClick);
        mState.setObservable(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                EndlessWeekAdapter.this.notifyDataSetChanged();
            }
        });
        mState.initialize(new CalendarState.Initializer<WeekView>() {
            @Override
            public void initializeComponent(int index, WeekView weekView) {
                weekView.setStartDay(mState.getItem(index), mState.getSelectDay());
            }
        });
    }

    public void setCurrentDay(DateTime day) {
       mState.setCurrentDay(day);
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        return mState.setSelectDay(day);
    }

    public void refresh() {
        // Applies the current start again, which returns the pager to the middle page and selects
        // that day again.
        mState.setCurrentDay(mState.getStart());
    }

    @Override
    public int getStartingIndex() {
         return mState.getStartingIndex();
    }

    @Override
    public View instantiateItem(ViewGroup viewGroup, int i) {
        // Converts the pager position into a week offset: the middle page, getCount() / 2, maps to
        // 0, and the page two after it maps to 2, which getItem turns into the week two weeks
        // after the start.
        i = i - getCount() / 2;
        WeekView view = mState.getView(i);
        // Pooled views are reused across pages, so a view is added only when it is not already
        // attached.
        if (view.getParent() == null)
            viewGroup.addView(view);
        DateTime startDay = mState.getItem(i);
        FZLog.d("EndlessWeekAdapter", "Created for week adapter: " + startDay.toString() + " position: " + i);
        view.setStartDay(startDay, mState.getSelectDay());
        view.setOnCellClickListener(mState);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getRealCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int handleNewPage(int newPage) {
        // Weeks are computed from the offset rather than stored, so no page needs to be created or
        // shifted.
        return newPage;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
