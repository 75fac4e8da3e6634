/*
 * Tests the static CurrentWorkoutForm holder, which keeps the form being logged and a set of stats
 * listeners and takes value changes by key. Its state is static, so tearDown clears it after each
 * test to keep forms and listeners from leaking into other tests. The single test walks through
 * the keys it handles, the unit conversions of its static setters, and what clear drops.
 */
package com.jallafen.android.common.workoutForm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrentWorkoutFormTest {

    @After
    public void tearDown() {
        CurrentWorkoutForm.clear();
    }

    @Test
    public void keepsTheTotalsOfTheWorkoutBeingLogged() {
        // A one-element array lets the anonymous listener increment a counter the test can read,
        // since captured locals must be effectively final.
        final int[] updates = new int[1];
        UserWorkoutFormObject form = new UserWorkoutFormObject(1L, new DateTime(2021, 5, 3, 9, 0), "Push day");
        CurrentWorkoutForm.setWorkoutForm(form);
        CurrentWorkoutForm.addListener(new StatsListener() {
            @Override
            public void updateLogStats() {
                updates[0]++;
            }
        });

        // The workout clock ticks.
        CurrentWorkoutForm.getInstance().onValueChanged(300, "time");
        // The "time" key writes the value straight into the form's total and notifies each
        // listener once.
        assertEquals(300, form.getTotalWorkoutTime());
        assertEquals(1, updates[0]);

        // Setting the clock by hand moves the start by the difference.
        form.setStartLoggingTime(1000);
        CurrentWorkoutForm.getInstance().onValueChanged(250, "time_set");
        // The total goes from 300 to 250, a difference of 50, so the start goes from 1000 to 1050.
        assertEquals(1050, form.getStartLoggingTime());
        assertEquals(250, form.getTotalWorkoutTime());
        assertEquals(2, updates[0]);

        // Other values leave the form alone.
        CurrentWorkoutForm.getInstance().onValueChanged(90, "rest");
        assertEquals(250, form.getTotalWorkoutTime());
        assertEquals(2, updates[0]);

        // The rest time is set in milliseconds and read back in seconds, so 90500 reads back as
        // 90. The total workout time passes through unchanged.
        CurrentWorkoutForm.setRestTime(90500);
        CurrentWorkoutForm.setTotalWorkoutTime(250);
        assertEquals(90, CurrentWorkoutForm.getRestTime());
        assertEquals(250, CurrentWorkoutForm.getTotalWorkoutTime());

        // Clearing drops the form and the listeners.
        CurrentWorkoutForm.clear();
        assertNull(CurrentWorkoutForm.getWorkoutForm());
        CurrentWorkoutForm.setWorkoutForm(form);
        CurrentWorkoutForm.getInstance().onValueChanged(400, "time");
        // The form set again after clear still takes the new total, but the counter stays at 2
        // because the old listener is gone.
        assertEquals(400, form.getTotalWorkoutTime());
        assertEquals(2, updates[0]);
    }
}
