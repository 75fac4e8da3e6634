/*
 * Hosts an endless vertical pager of month views and loads workout events for the month that comes
 * to rest. setStart must run before anything that uses the adapter, because it creates the
 * adapter. Page changes are debounced by 200ms, after which the page, offset by the adapter's
 * starting index, becomes the current month. Events for a 100-day window are then requested twice,
 * once cache-first and once fresh, and each result clears and refills the CalendarDay objects in
 * CalendarCache. Cell clicks and page events are passed on to this class's listeners, and taps on
 * adjacent-month cells move the pager.
 */
package com.jallafen.android.common.calendar;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;
import com.lorretor.android.util.FZLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;

public class CalendarPager extends FrameLayout implements
    CalendarAdapter.OnCellClickListener, ISelectAdapter, ViewPager.OnPageChangeListener,
    CalendarView.OnDifferentMonthChangeListener {
    private EndlessVerticalViewPager mCalendarPager;

    private DateTime mStartMonth;
    private DateTime mCurrentMonth;

    private EndlessCalendarViewAdapter mCalendarAdapter;

    private CalendarAdapter.OnCellClickListener mOnCellClickListener;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * Runs the page-change debounce on the looper of the thread that builds the view.
     */
    private Handler debouncer = new Handler();

    public CalendarPager(Context context) {
        super(context);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public CalendarPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /**
     * The pager is as tall as six cell rows plus 43dp and is pulled up by a 45dp negative top
     * margin.
     */
    private void setupUI(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, CalendarView.sCellHeight
                * 6 + DeviceInfo.dip(43, context));
        params.topMargin = DeviceInfo.dip(45, context) * -1;

        mCalendarPager = new EndlessVerticalViewPager(context);
        mCalendarPager.setLayoutParams(params);
        mCalendarPager.setOnPageChangeListener(this);
        addView(mCalendarPager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    public DateTime getStart() {
        return mCalendarAdapter.getStart();
    }

    /**
     * The first call creates the adapter and later calls keep it and move its current day. Both
     * paths re-attach the adapter to the pager and request another layout one second later.
     */
    public void setStart(DateTime start) {
        if (mCalendarAdapter == null) {
            mCalendarAdapter =
                new EndlessCalendarViewAdapter(mCalendarPager,
                    start, this);
        } else {
            mCalendarAdapter.setCurrentDay(start);
        }
        mStartMonth = start;
        mCalendarAdapter.setOnDifferentMonthChangeListener(this);
        mCalendarPager.setAdapter(mCalendarAdapter);
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCalendarPager.requestLayout();
            }
        }, 1000);
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(view, position);
        }
    }

    /**
     * Always returns false, whatever the adapter did with the date.
     */
    @Override
    public boolean setSelectDay(DateTime date) {
        mCalendarAdapter.setSelectDay(date);
        return false;
    }

    public DateTime getSelectDay() {
        return mCalendarAdapter.getSelectDay();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
        int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset,
                positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int page) {
        onPageChanged(page);
    }

    /**
     * Each call cancels any load still waiting and schedules a new one 200ms later, so flinging
     * across pages 3, 4 and 5 within 200ms loads only page 5.
     */
    private void onPageChanged(final int newPage) {
        if (debouncer == null) {
            return;
        }
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageChangedDebounced(newPage);
            }
        }, 200);
    }

    private int mCurrentViewPagerState = 0;

    private void onPageChangedDebounced(int page) {
        // After the offset the page is used as a month of the year, so it must land in 1 to 12;
        // Joda's withMonthOfYear rejects any other value.
        page = page + mCalendarAdapter.getStartingIndex();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(page);
        }
        mCurrentMonth = mStartMonth.withMonthOfYear(page);
        // Without a user the month is still tracked, so onDifferentMonth keeps working, but
        // nothing is fetched.
        if (User.currentUser() == null) {
            return;
        }
        // load events for shown events
        int year = getStart().getYear();

        // The window starts on the day DateUtils returns for this year and page minus one, and it
        // runs for 100 days from there.
        DateTime start = DateUtils.getFirstDayOfMonth(year, page - 1);
        DateTime end = start.plusDays(100);
        // Both requests refill the same days, so whichever completes last decides what the days
        // hold.
        fetchEventsBetween(start, end, Api.HTTPCachePolicy.PriorityCache);
        fetchEventsBetween(start, end, Api.HTTPCachePolicy.PriorityFresh);
    }

    private void fetchEventsBetween(final DateTime startDateTime,
        final DateTime endDateTime, Api.HTTPCachePolicy cachePolicy) {
        // Times are sent as whole seconds since the epoch; the anonymous subclass fills the map in
        // its instance initializer.
        Map<String, Object> options = new HashMap<String, Object>() {
            {
                put("start", startDateTime.getMillis() / 1000);
                put("end", endDateTime.getMillis() / 1000);
                put("object_type", "workout,logged-workout");
            }
        };
        // currentUser is non-null here because onPageChangedDebounced returns first when there is
        // no user.
        if (Settings.getInstance().getTrainerMode()
            && User.currentUser().getIsTrainer()) {
            options.put("q[platform]", "true");
        }
        Event.index(options, cachePolicy).done(
            new DoneCallback<Api.ApiResponse<List<Event>>>() {
                @Override
                public void onDone(Api.ApiResponse<List<Event>> apiResponse) {
                    List<Event> result = apiResponse.getResult();
                    // Clears every day from start through end inclusive before adding, so a day
                    // whose events were removed ends up empty. With start on 1 January and end 100
                    // days later (11 April in a non-leap year), that is 101 days. Clearing sends
                    // no updates, so only days that receive an event notify their cells.
                    final DateTime endTime = endDateTime.plusDays(1);
                    for (DateTime day = startDateTime; day.isBefore(endTime); day =
                        day.plusDays(1)) {
                        CalendarCache.getCalendarDayForDay(day)
                            .clearEvents();
                    }
                    // Each event goes to the CalendarDay that CalendarCache gives for its date,
                    // where addEvent pairs plans and logs and notifies that day's cells.
                    for (Event event : result) {
                        CalendarCache.getCalendarDayForDay(
                            event.getDate()).addEvent(event);
                    }
                }
            }).fail(new FailCallback<Throwable>() {
                // Failures are only logged, and the days keep whatever the other request or
                // earlier loads put there.
                @Override
                public void onFail(Throwable t) {
                    Log.e("CalendarPager", "" + t.getMessage());
                    Log.e("CalendarPager", "" + Log.getStackTraceString(t));
                }
            });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public void refresh() {
        mCalendarAdapter.notifyDataSetChanged();
    }

    public EndlessCalendarViewAdapter getAdapter() {
        return mCalendarAdapter;
    }

    public void setCurrentDay(DateTime currentDay) {
        mCalendarAdapter.setCurrentDay(currentDay);
    }

    /**
     * Pages by the month difference when a cell from an adjacent month is tapped. Going from month
     * 1 to 12 gives -1.
     */
    @Override
    public void onDifferentMonth(int month) {
        // Wraps the difference into -6 to 6 so the pager takes the short way round the year: going
        // from month 12 to a tap on month 1 gives 1-12=-11, and adding 12 makes it 1.
        int difference = month - mCurrentMonth.getMonthOfYear();
        if (difference > 6) {
            difference -= 12;
        } else if (difference < -6) {
            difference += 12;
        }
        mCalendarPager.setCurrentItem(mCalendarPager.getCurrentItem()
            + difference);
        FZLog.d("CalendarPager", "Difference: " + difference + " month: "
            + month);
    }
}
