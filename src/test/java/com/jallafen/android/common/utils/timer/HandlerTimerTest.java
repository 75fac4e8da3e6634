/*
 * Drives a HandlerTimer on Robolectric's main looper and advances virtual time with idleFor, so
 * ticks fire without real waiting. Each callback is written into a list, and the assertions
 * compare that list's string form. The test checks one tick per period, that a restart does not
 * stack runs, and that stop reports once even when it is called twice.
 */
package com.jallafen.android.common.utils.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerTimerTest {

    @Test
    public void ticksEveryPeriodUntilStopped() {
        final List<String> events = new ArrayList<>();
        HandlerTimer timer = new HandlerTimer();
        timer.setCallback(new TimerCallback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onStop() { events.add("stop"); }
            @Override public void onTick() { events.add("tick"); }
        });

        timer.start(500);
        // With a 500 ms period, 1600 ms of virtual time covers ticks at 500, 1000 and 1500, so
        // three ticks follow the start event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("[start, tick, tick, tick]", events.toString());

        // Starting again restarts the period instead of adding a second run of ticks.
        timer.start(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // 1000 ms after the restart gives ticks at 500 and 1000, so the list grows from four to
        // seven entries: one start and two ticks.
        assertEquals(7, events.size());

        timer.stop();
        timer.stop();
        timer.removeCallback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The two stop calls leave a single stop event, and the 2000 ms of idling after
        // removeCallback adds no ticks.
        assertEquals("[start, tick, tick, tick, start, tick, tick, stop]", events.toString());
    }
}
