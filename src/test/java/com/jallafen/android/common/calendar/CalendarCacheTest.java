/*
 * Checks that CalendarCache hands out a single CalendarDay per calendar date, whatever the time of
 * day, the type (DateTime or LocalDate) or the chronology, until clearMap drops them, and that
 * events added to that day show in its lists. The second test builds a CalendarDay directly and
 * adds a logged workout before the planned workout with the same plan_workout_id, checking that
 * the scheduled list then holds only the logged entry.
 */
package com.jallafen.android.common.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Event;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarCacheTest {

    @Test
    public void oneCalendarDayPerDateUntilCleared() {
        // 7:30 and 22:00 on 5 March give the same object, so days are keyed by date, not by
        // instant.
        CalendarDay morning = CalendarCache.getCalendarDayForDay(new DateTime(2024, 3, 5, 7, 30));
        assertSame(morning, CalendarCache.getCalendarDayForDay(new DateTime(2024, 3, 5, 22, 0)));
        assertSame(morning, CalendarCache.getCalendarDayForDay(new LocalDate(2024, 3, 5)));
        // The calendars count days in a lenient chronology; they meet the events' ISO dates.
        assertSame(morning, CalendarCache.getCalendarDayForDay(new DateTime(2024, 3, 5, 9, 0, LenientChronology.getInstance(GregorianChronology.getInstance()))));
        assertNotSame(morning, CalendarCache.getCalendarDayForDay(new LocalDate(2024, 3, 6)));

        JSONObject json = new JSONObject();
        json.put("object_type", "logged-workout");
        json.put("object_id", 7);
        // The event date is Unix seconds: the millis of noon UTC on 5 March divided by 1000.
        json.put("date", new DateTime(2024, 3, 5, 12, 0, DateTimeZone.UTC).getMillis() / 1000);
        Event event = new Event(json);
        CalendarCache.getCalendarDayForDay(event.getDate()).addEvent(event);
        assertEquals(1, morning.allLoggedWorkouts().size());

        // Once cleared, the next lookup for 5 March builds a new day with no logged workouts.
        CalendarCache.clearMap();
        assertEquals(0, CalendarCache.getCalendarDayForDay(new LocalDate(2024, 3, 5)).allLoggedWorkouts().size());
    }

    @Test
    public void aLoggedWorkoutKeepsItsPlaceWhenItsPlannedWorkoutArrivesAfterIt() {
        CalendarDay day = new CalendarDay(new DateTime(2024, 3, 5, 0, 0));
        // Logged workout id 7 with plan 1 goes in first, then planned workout id 1 with plan 1;
        // the scheduled list keeps one entry, the logged one, and the logged list still holds id
        // 7.
        day.addEvent(event("logged-workout", 7, 1));
        day.addEvent(event("workout", 1, 1));
        assertEquals(1, day.allScheduledWorkouts().size());
        assertEquals("logged-workout", day.allScheduledWorkouts().get(0).getObjectType());
        assertEquals(7L, (long) day.allLoggedWorkouts().get(0).getObjectId());
    }

    /**
     * plan_workout_id in the data object is what ties a logged workout to a planned one with the
     * same value.
     */
    private static Event event(String type, long id, long planWorkoutId) {
        JSONObject json = new JSONObject();
        json.put("object_type", type);
        json.put("object_id", id);
        json.put("date", new DateTime(2024, 3, 5, 12, 0, DateTimeZone.UTC).getMillis() / 1000);
        JSONObject data = new JSONObject();
        data.put("plan_workout_id", planWorkoutId);
        json.put("data", data);
        return new Event(json);
    }
}
