/*
 * Checks FastDateTimeZoneProvider in two ways. It must work as Joda's global zone provider, and it
 * must give the same answers as Joda's own ZoneInfoProvider on compiled zone data. setUp and
 * tearDown swap the global provider and restore the previous one, so other tests keep the provider
 * they expect. The comparison walks every transition in a four-year window for a mix of zones with
 * daylight saving, half-hour shifts and fixed offsets.
 */
package com.jallafen.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;
import org.joda.time.tz.ZoneInfoProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FastDateTimeZoneProviderTest {

    /**
     * The provider that was installed before the test, put back in tearDown.
     */
    private Provider mPrevious;

    @Before
    public void setUp() {
        mPrevious = DateTimeZone.getProvider();
        // The same check Joda runs on the class named in the system property.
        DateTimeZone.setProvider(new FastDateTimeZoneProvider());
    }

    @After
    public void tearDown() {
        DateTimeZone.setProvider(mPrevious);
    }

    @Test
    public void servesZonesToJoda() {
        DateTimeZone berlin = DateTimeZone.forID("Europe/Berlin");
        assertTrue(DateTimeZone.getProvider() instanceof FastDateTimeZoneProvider);
        assertEquals("Europe/Berlin", berlin.getID());
        DateTime summer = new DateTime(2021, 7, 1, 12, 0, berlin);
        // Two hours is 2 × 3,600,000 = 7,200,000 ms, the summer offset expected for this zone.
        assertEquals(2 * 3600000, summer.getZone().getOffset(summer));
        // Noon local time minus the two-hour offset gives hour 10 in UTC.
        assertEquals(10, summer.withZone(DateTimeZone.UTC).getHourOfDay());
        assertSame(DateTimeZone.UTC, DateTimeZone.forID("UTC"));
        // A repeated lookup must return the same instance, which shows that zones are cached.
        assertSame(berlin, DateTimeZone.forID("Europe/Berlin"));
    }

    @Test
    public void agreesWithJodasOwnZoneData() throws Exception {
        // Joda's own provider reads the compiled zone files from the classpath and serves as the
        // reference.
        ZoneInfoProvider joda = new ZoneInfoProvider("org/joda/time/tz/data");
        FastDateTimeZoneProvider fast = new FastDateTimeZoneProvider();
        long start = new DateTime(2019, 1, 1, 0, 0, DateTimeZone.UTC).getMillis();
        long end = new DateTime(2023, 1, 1, 0, 0, DateTimeZone.UTC).getMillis();
        // Fixed zones such as Etc/GMT+5 must also report isFixed the same way on both sides.
        for (String id : new String[] {"America/New_York", "Australia/Lord_Howe", "Asia/Kolkata", "Etc/GMT+5"}) {
            DateTimeZone expected = joda.getZone(id);
            DateTimeZone actual = fast.getZone(id);
            assertEquals(id, expected.isFixed(), actual.isFixed());
            // Walk the transitions both ways and compare the offsets on either side.
            long next = start;
            while (next < end) {
                // The expected side sets the instants, so both providers are compared at exactly
                // the same transitions.
                long expectedNext = expected.nextTransition(next);
                assertEquals(id, expectedNext, actual.nextTransition(next));
                assertEquals(id, expected.previousTransition(expectedNext), actual.previousTransition(expectedNext));
                // The offset one millisecond before the transition and the offset at the
                // transition compare both sides of each switch.
                assertEquals(id, expected.getOffset(expectedNext - 1), actual.getOffset(expectedNext - 1));
                assertEquals(id, expected.getOffset(expectedNext), actual.getOffset(expectedNext));
                assertEquals(id, expected.getStandardOffset(expectedNext), actual.getStandardOffset(expectedNext));
                // Joda returns the argument itself when no later transition exists, so without
                // this break a zone without transitions would loop forever.
                if (expectedNext == next) {
                    break;
                }
                next = expectedNext;
            }
            // Local times in a gap or an overlap resolve the same way.
            long local = new DateTime(2021, 3, 14, 2, 30, DateTimeZone.UTC).getMillis();
            // The same local instant must resolve to the same offset, also where a zone's clocks
            // skip or repeat that hour.
            assertEquals(id, expected.getOffsetFromLocal(local), actual.getOffsetFromLocal(local));
        }
        // An unknown zone ID must give null, not an exception.
        assertNull(fast.getZone("Mars/Olympus_Mons"));
    }
}
