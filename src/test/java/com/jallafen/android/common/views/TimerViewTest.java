/*
 * Checks TimerView as a count-up clock seeded with time already logged, then as a count-down
 * timer. A TimeListener logs lifecycle events as strings, and a value listener records each
 * reported value. Virtual time on the main looper drives the ticks. The same view is reused for
 * both modes, so the second half also covers switching mode after a stop.
 */
package com.jallafen.android.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.interfaces.OnValueChangedListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerViewTest {

    @Test
    public void countsUpFromItsStartAndDownToZeroThenStartsOverFromTheSetTime() {
        final List<String> events = new ArrayList<>();
        final List<Double> values = new ArrayList<>();
        TimerView timer = new TimerView(Robolectric.setupActivity(Activity.class));
        TextView time = timer.findViewById(R.id.timerTimeView);
        timer.setTimeListener(new TimerView.TimeListener() {
            @Override public void onStart(TimerView view) { events.add("start"); }
            @Override public void onStop(TimerView view, long t) { events.add("stop " + t); }
            @Override public void onValueSet(TimerView view, long t) { events.add("set " + t); }
            @Override public void onTimerFinished(TimerView view) { events.add("finished"); }
        });
        timer.setOnValueChangedListener(new OnValueChangedListener() {
            @Override public void onValueChanged(double value, String key) {
                // Every value change in this test is expected under the key "time"; any other key
                // fails inside the listener.
                assertEquals("time", key);
                values.add(value);
            }
        });

        // The workout clock: 1:05:00 already logged.
        timer.setCountingUp(true, 3900);
        assertEquals("1:05:00", time.getText().toString());
        timer.start();
        idle(2000);
        assertEquals("1:05:02", time.getText().toString());
        // Reported values are in milliseconds: 3900 s plus 2 s elapsed gives 3902000.
        assertEquals(3902000.0, values.get(values.size() - 1), 0.0);
        timer.stop();
        assertEquals(3902000, timer.getTotalTime());
        idle(3000);
        // Three more seconds of idling after stop leave the total unchanged, so the clock no
        // longer advances.
        assertEquals(3902000, timer.getTotalTime());
        // Count-up mode fires no set or finished event here, and stop reports the total in
        // milliseconds.
        assertEquals("[start, stop 3902000]", events.toString());

        // A rest timer of 3 s.
        events.clear();
        // The 3 is given in seconds, and getStartTime later reads 3000, so the view holds it in
        // milliseconds.
        timer.setCountingUp(false, 3);
        timer.start();
        idle(1000);
        // Without hours the display is "mm:ss": one second into a 3-second count-down shows
        // "00:02".
        assertEquals("00:02", time.getText().toString());
        idle(2500);
        assertEquals("[start, finished]", events.toString());
        // After 3.5 s in total the count-down has finished, and the display is back at the set
        // time of "00:03" rather than at zero.
        assertEquals("00:03", time.getText().toString());
        assertEquals(3000, timer.getStartTime());
        assertFalse(timer.isCountingUp());
    }

    /**
     * Advances the paused main looper by the given virtual milliseconds and runs every task that
     * falls due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
