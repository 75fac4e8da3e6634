/*
 * Shows the dashboard's month calendar tab, with a CalendarPager above the workout list that the
 * base class manages. The pager starts on and highlights the parent dashboard's current day.
 * Tapping a cell makes that day current and rebuilds the list for it. Swiping to another month
 * reports the new month and year to the parent, so its action bar label follows. The parent also
 * drives this tab through setCurrentDay and refresh.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.calendar.CalendarPager;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

public class CalendarDashboardFragment extends DashSwipeListBaseFragment implements CalendarAdapter.OnCellClickListener {
    private static final String TAG = CalendarDashboardFragment.class.getSimpleName();

    @PIView(id = R.id.calendarPager)
    private CalendarPager mCalendarPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_calendar;
    }

    @Override
    public void onResume() {
        super.onResume();

        TagManager tm = TagManager.getInstance(getContext());
        DataLayer dl = tm.getDataLayer();
        // Reports a screen view named after this class to Tag Manager and writes the same name to
        // the Crashlytics log.
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @PIMethod(id = R.id.calendarPager)
    private void setupCalendar(CalendarPager calendarPager) {
        // The first page and the highlighted cell both come from the day held by the parent, so
        // switching tabs keeps the same day in view.
        calendarPager.setStart(getDashboard().getCurrentDay());
        calendarPager.setSelectDay(getDashboard().getCurrentDay());
        // The pager's adapter becomes the base class's selection adapter.
        mSelectAdapter = calendarPager.getAdapter();
        calendarPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // The page position is used directly as the month number. The lenient chronology
                // lets values outside 1 to 12 roll into a neighbouring year: if the pager starts
                // in year Y, position 14 gives February of Y+1 and position 0 gives December of
                // Y-1. Other fields come from the current moment.
                DateTime mm = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance())).withYear(mCalendarPager.getStart().getYear()).withMonthOfYear(position);
                FZLog.d(TAG, "Current Position: " + position + " mm/year: " + mm.monthOfYear() + " " + mm.getYear());
                ((DashboardParentFragment) getParentFragment()).setCurrentMonthYear(mm.getMonthOfYear(),mm.getYear());
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // After the listeners are set, the parent's month label is set from the pager's start
        // before any page has been swiped.
        calendarPager.setOnCellClickListener(this);
        ((DashboardParentFragment) getParentFragment()).setCurrentMonthYear(calendarPager.getStart().getMonthOfYear(), calendarPager.getStart().getYear());
    }

    @Override
    public void onCellClick(CalendarCellView cell, int pos) {
        DateTime day = cell.getDay();
        // The tapped day becomes the dashboard's current day, so other tabs open on it, and the
        // list below is rebuilt for that day.
        getDashboard().setCurrentDay(day);

        setWorkoutDay(day);
    }

    @Override
    public void actionBarForFragment(boolean selected) {}

    @Override
    public void refresh() {
        super.refresh();
        // The base refresh is empty, so the only effect is redrawing the pager.
        mCalendarPager.refresh();
    }

    public void setCurrentDay(DateTime currentDay) {
        // Called by the parent's Today menu item; it moves the pager to the day and reloads the
        // workout list for it.
        mCalendarPager.setCurrentDay(currentDay);
        setWorkoutDay(currentDay);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
    }
}
