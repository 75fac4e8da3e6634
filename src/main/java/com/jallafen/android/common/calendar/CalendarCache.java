package com.jallafen.android.common.calendar;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * One CalendarDay per date, so the cells, strips and lists showing a day share its events.
 */
public class CalendarCache {
    /**
     * A HashMap shared by the whole process. Every access goes through the synchronized methods
     * below.
     */
    private static final HashMap<LocalDate, CalendarDay> sDays = new HashMap<LocalDate, CalendarDay>();

    /**
     * The date is taken in the DateTime's own zone; the time of day does not matter.
     */
    public static CalendarDay getCalendarDayForDay(DateTime day) {
        return getCalendarDayForDay(day.toLocalDate());
    }

    /**
     * Days are kept by their ISO date: events carry ISO dates, while the calendars count days in a
     * lenient chronology, and LocalDate's equals compares chronologies too.
     */
    public static synchronized CalendarDay getCalendarDayForDay(LocalDate date) {
        LocalDate day = new LocalDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
        CalendarDay calendarDay = sDays.get(day);
        if (calendarDay == null) {
            // The day is stored at the start of its date in the default zone, whatever zone the
            // caller's DateTime had.
            calendarDay = new CalendarDay(day.toDateTimeAtStartOfDay());
            sDays.put(day, calendarDay);
        }
        return calendarDay;
    }

    /**
     * Forgets every day; days asked for afterwards start without events.
     */
    public static synchronized void clearMap() {
        // Days already handed out keep their events but are no longer shared with callers that ask
        // afterwards.
        sDays.clear();
    }
}
