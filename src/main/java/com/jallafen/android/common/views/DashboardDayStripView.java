/*
 * A dashboard header that shows the user's workout stats above an endlessly paged strip of weeks,
 * and keeps the shared CalendarCache filled with events for the weeks around the one on screen.
 * Page changes are debounced by 200 ms. The settled page becomes a 21-day window that starts one
 * week before the shown week; it is fetched cache-first and then fresh, and each result replaces
 * the cached events of that window. Cell clicks go to an optional outside listener, and selection
 * and current-day calls are passed to the EndlessWeekAdapter.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.EndlessWeekAdapter;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.endlessviews.EndlessViewPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.joda.time.DateTime;

public class DashboardDayStripView extends RelativeLayout implements CalendarAdapter.OnCellClickListener, ViewPager.OnPageChangeListener, ISelectAdapter {

    @PIView
    private UserWorkoutStatsView userStatsView;

    @PIView
    private EndlessViewPager numberPager;

    private EndlessWeekAdapter mAdapter;

    private CalendarAdapter.OnCellClickListener mOnCellClickListener;

    private Handler debouncer = new Handler();

    public DashboardDayStripView(Context context) {
        super(context);
        setupUI(context);
    }

    public DashboardDayStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DashboardDayStripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_dashboard_day_strip_view);
        setBackgroundColor(context.getResources().getColor(android.R.color.white));

        // The stats view is hidden only when trainer mode is on and the current user is a trainer.
        // With no user, isTrainer is false and the stats stay visible.
        Boolean isTrainer = User.currentUser() != null && User.currentUser().getIsTrainer();
        if (Settings.getInstance().getTrainerMode() && isTrainer) {
            userStatsView.setVisibility(View.GONE);
        } else {
            userStatsView.setVisibility(View.VISIBLE);
        }
    }

    @PIMethod
    private void setupNumberPager(EndlessViewPager numberPager) {
        numberPager.setOnPageChangeListener(DashboardDayStripView.this);

        // mAdapter is created here, and refresh, setSelectDay and setCurrentDay all dereference
        // it, so they need this setup to have run first.
        mAdapter = new EndlessWeekAdapter(numberPager, DateUtils.getLenientDay(), this);
        numberPager.setAdapter(mAdapter);

        // The pager height is one seventh of the screen width, using integer division; for
        // example, a 1080 px wide screen gives 154 px.
        int size = numberPager.getResources().getDisplayMetrics().widthPixels / 7;

        LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, size);
        numberPager.setLayoutParams(pagerParams);
    }

    public void refresh() {
        userStatsView.refresh();
        mAdapter.refresh();
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {

        mOnCellClickListener = listener;

    }

    public UserWorkoutStatsView getUserStats() {
        return userStatsView;
    }

    @Override
    public void onCellClick(CalendarCellView view, int position) {
        if (mOnCellClickListener != null) {
            mOnCellClickListener.onCellClick(view, position);
        }
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        return mAdapter.setSelectDay(day);
    }

    public void setCurrentDay(DateTime date) {
        mAdapter.setCurrentDay(date);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        onPageChanged(position);
    }

    /**
     * Because the fetch only starts once the page has stayed put for the delay, a fast swipe
     * across several weeks triggers a single fetch for the final page.
     */
    private void onPageChanged(final int newPage) {
        if (debouncer == null) return;

        // Clearing every pending message cancels the fetch scheduled by the previous page change,
        // so only the latest page is fetched, 200 ms after it is selected.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageChangedDebounced(newPage);
            }
        }, 200); // debouncer delay
    }

    public void onPageChangedDebounced(final int page) {
        User user = User.currentUser();
        if (user == null) return;

        // The page index is offset by the adapter's starting index to give a week of the
        // week-year. For example, page 3 with a starting index of 10 gives week 13; after
        // minusWeeks(1) the window starts on the first day of week 12 and ends 21 days later.
        int weekOfWeekyear = page + mAdapter.getStartingIndex();
        DateTime selectedWeekDay = DateUtils.getLenientDay().withWeekOfWeekyear(weekOfWeekyear).minusWeeks(1);
        final DateTime startDateTime = DateUtils.getFirstDayOfWeek(selectedWeekDay.getWeekyear(), selectedWeekDay.getWeekOfWeekyear());
        final DateTime endDateTime = startDateTime.plusDays(21);

        // The cache-first request fills the strip quickly and the fresh request follows. Each
        // success clears the window before adding events, so whichever response completes last
        // decides what the cache holds.
        fetchEventsBetween(startDateTime, endDateTime, Api.HTTPCachePolicy.PriorityCache);
        fetchEventsBetween(startDateTime, endDateTime, Api.HTTPCachePolicy.PriorityFresh);

    }

    private void fetchEventsBetween(final DateTime startDateTime, final DateTime endDateTime, Api.HTTPCachePolicy policy) {
        final Map<String, Object> params = new HashMap<String, Object>() {{
            // The API bounds are Unix seconds, so the milliseconds are divided by 1000.
            put("start", startDateTime.getMillis() / 1000L);
            put("end", endDateTime.getMillis() / 1000L);
            put("object_type", "workout,logged-workout");
        }};

        // User.currentUser() is dereferenced without a null check here; onPageChangedDebounced has
        // already returned when there is no user.
        if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
            params.put("q[platform]", "true");
        }

        Event.index(params, policy)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object o) {
                        Api.ApiResponse<List<Event>> response = (Api.ApiResponse<List<Event>>) o;
                        List<Event> events = response.getResult();

                        DateTime d;
                        // The loop clears days up to and including endDateTime, 22 days in all, so
                        // a day that now has no events is emptied rather than keeping old entries.
                        for (d = startDateTime; d.isBefore(endDateTime.plusDays(1)); d = d.plusDays(1)) {
                            CalendarCache.getCalendarDayForDay(d).clearEvents();
                        }

                        // Each event is filed under its own date, so an event dated outside the
                        // window is added to that day without the day's old events being cleared
                        // first.
                        for (Event event : events) {
                            CalendarCache.getCalendarDayForDay(event.getDate()).addEvent(event);
                        }
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        Throwable error = (Throwable) o;
                        // The empty-string concatenation turns a null message into the text "null"
                        // instead of passing null to Log.e.
                        Log.e("DashboardDayStripView", "" + error.getMessage());
                        Log.e("DashboardDayStripView", "" + Log.getStackTraceString(error));
                    }
                });
    }


}
