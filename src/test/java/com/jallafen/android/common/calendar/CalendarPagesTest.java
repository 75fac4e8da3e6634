package com.jallafen.android.common.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jallafen.android.common.app.Application;
import com.lorretor.android.endlessviews.EndlessVerticalViewPager;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the dashboard's calendars: Sunday-to-Saturday weeks, month grids of six such weeks,
 * and month pages that go on past the end of the year.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarPagesTest {

    private static DateTime day(int year, int month, int dayOfMonth) {
        return new DateTime(year, month, dayOfMonth, 12, 0, LenientChronology.getInstance(GregorianChronology.getInstance()));
    }

    @Test
    public void weeksRunSundayToSaturdayAndMonthsSixOfThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 1 September 2024 is a Sunday: its grid has no days before it; 1 March 2024 is a Friday.
        CalendarAdapter grid = new CalendarAdapter(activity, day(2024, 9, 17));
        // Six rows of seven.
        assertEquals(42, grid.getCount());
        assertEquals("2024-09-01", grid.getItem(0).toLocalDate().toString());
        grid.setCurrentDay(day(2024, 3, 31));
        assertEquals("2024-03-01", grid.getStartDay().toLocalDate().toString());
        // 1 March 2024 is a Friday, so its grid opens on Sunday 25 February and its 42nd cell is 6
        // April.
        assertEquals("2024-02-25", grid.getItem(0).toLocalDate().toString());
        assertEquals("2024-04-06", grid.getItem(41).toLocalDate().toString());

        // The row holding a day starts on the Sunday before it; the strip's state hands it a day of
        // the next ISO week when it starts on a Sunday, so that Sunday begins the row.
        WeekView week = new WeekView(activity);
        // Wednesday 13 March lies in the row that starts Sunday 10 March.
        week.setStartDay(day(2024, 3, 13), day(2024, 3, 13));
        assertEquals("2024-03-10", week.getStartDay().toLocalDate().toString());
        assertTrue(week.setSelectDay(day(2024, 3, 16)));
        CalendarState<WeekView> strip = new CalendarState<WeekView>(activity, CalendarState.Mode.WEEK, WeekView.class, day(2024, 3, 10));
        week.setStartDay(strip.getItem(0), null);
        assertEquals("2024-03-10", week.getStartDay().toLocalDate().toString());
        // The strip's second item is a day of the next week, whose row starts Sunday 17 March.
        week.setStartDay(strip.getItem(1), null);
        assertEquals("2024-03-17", week.getStartDay().toLocalDate().toString());
    }

    @Test
    public void monthPagesGoOnIntoTheNextYearAndShareTheSelectedDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EndlessVerticalViewPager pager = new EndlessVerticalViewPager(activity);
        final List<String> clicked = new ArrayList<String>();
        EndlessCalendarViewAdapter adapter = new EndlessCalendarViewAdapter(pager, day(2024, 11, 20), new CalendarAdapter.OnCellClickListener() {
            @Override
            public void onCellClick(CalendarCellView view, int position) {
                clicked.add(view.getDay().toLocalDate().toString());
            }
        });
        pager.setAdapter(adapter);
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, adapter.getStartingIndex());

        // Two pages on from November is January of the next year.
        CalendarView january = (CalendarView) adapter.instantiateItem(pager, Integer.MAX_VALUE / 2 + 2);
        assertEquals("2025-01-01", january.getMonth().toLocalDate().toString());

        // A day tapped on one page is the selected day of every page.
        CalendarCellView cell = null;
        for (int i = 0; i < CalendarAdapter.CELL_COUNT && cell == null; i++) {
            // Rows of cells begin at child 1, seven cells each, so cell i is row i / 7, column i %
            // 7.
            CalendarCellView candidate = (CalendarCellView) ((android.view.ViewGroup) january.getChildAt(1 + i / 7)).getChildAt(i % 7);
            if (candidate.getDay().toLocalDate().toString().equals("2025-01-15")) cell = candidate;
        }
        // If 15 January were not on the page, cell would stay null and the click would fail the
        // test.
        cell.performClick();
        assertEquals("2025-01-15", clicked.get(0));
        assertEquals("2025-01-15", adapter.getSelectDay().toLocalDate().toString());
        assertTrue(adapter.setSelectDay(day(2025, 1, 15)));
    }

    @Test
    public void aDecemberCellTappedInJanuaryPagesBackOneMonth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarPager calendar = new CalendarPager(activity);
        activity.setContentView(calendar);
        calendar.setStart(day(2025, 1, 15));
        // Runs the main looper's tasks due within 250 ms, so the page set by setStart is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        EndlessVerticalViewPager pages = (EndlessVerticalViewPager) calendar.getChildAt(0);
        int january = pages.getCurrentItem();

        // The tapped cell's month is December, one before the shown January, so the pager steps
        // back one page rather than on eleven.
        calendar.onDifferentMonth(12);
        assertEquals(january - 1, pages.getCurrentItem());
    }
}
