/*
 * Supplies Joda-Time zones built from java.time ZoneRules. getZone answers "UTC" at once, then
 * looks in a cache shared across threads, then refuses any id outside the set captured at
 * construction. A fixed-offset zone becomes a FixedDateTimeZone, and a varying one becomes a
 * RulesDateTimeZone wrapped in Joda's CachedDateTimeZone. RulesDateTimeZone turns each Joda
 * millisecond instant into a java.time Instant, and turns rule offsets from seconds into
 * milliseconds.
 */
package com.jallafen.android.common.utils;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.CachedDateTimeZone;
import org.joda.time.tz.FixedDateTimeZone;
import org.joda.time.tz.Provider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.time.zone.ZoneRulesException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joda-Time zone provider (named by Application in the system property
 * "org.joda.time.DateTimeZone.Provider") that serves zones from the platform's own time-zone
 * rules instead of reading Joda's compiled zone files from the class path, which is slow on a
 * device. Zones are built when first asked for and kept.
 */
public class FastDateTimeZoneProvider implements Provider {

    /**
     * Snapshot of the platform's zone ids plus "UTC", fixed when the provider is built. getZone
     * refuses ids outside it before calling ZoneId.of, and getAvailableIDs hands out this same
     * set.
     */
    private final Set<String> mAvailableIds;
    /**
     * Zones already built, keyed by id. Entries are only added through putIfAbsent, never replaced
     * or removed.
     */
    private final ConcurrentHashMap<String, DateTimeZone> mZones = new ConcurrentHashMap<>();

    public FastDateTimeZoneProvider() {
        Set<String> ids = new HashSet<>(ZoneId.getAvailableZoneIds());
        // Added so that the set is sure to contain the id that getZone answers with Joda's own UTC
        // zone.
        ids.add("UTC");
        mAvailableIds = Collections.unmodifiableSet(ids);
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null) {
            return null;
        }
        // UTC short-circuits to Joda's singleton, so it never goes through the cache or java.time.
        if ("UTC".equals(id)) {
            return DateTimeZone.UTC;
        }
        DateTimeZone zone = mZones.get(id);
        if (zone != null) {
            return zone;
        }
        // Ids not in the snapshot give null, as the Provider contract does for unknown zones. This
        // also turns away forms such as "+02:00" that ZoneId.of would accept.
        if (!mAvailableIds.contains(id)) {
            return null;
        }
        ZoneRules rules;
        try {
            rules = ZoneId.of(id).getRules();
        } catch (ZoneRulesException e) {
            // A listed id whose rules cannot be loaded is treated like an unknown one.
            return null;
        }
        if (rules.isFixedOffset()) {
            // Any instant gives the same offset for fixed rules, so the epoch is used. Seconds
            // times 1000 gives Joda's milliseconds: +05:30 is 19800 s, which becomes 19,800,000 ms
            // and is used as both the wall and the standard offset.
            int offset = rules.getOffset(Instant.EPOCH).getTotalSeconds() * 1000;
            zone = new FixedDateTimeZone(id, shortName(id, false), offset, offset);
        } else {
            // CachedDateTimeZone keeps the offset and name answers it has looked up, so repeated
            // calls on nearby instants do not go back to ZoneRules.
            zone = CachedDateTimeZone.forZone(new RulesDateTimeZone(id, rules));
        }
        // Two threads may build the same zone at once. putIfAbsent keeps whichever was stored
        // first, and both callers return that one instance.
        DateTimeZone previous = mZones.putIfAbsent(id, zone);
        return previous != null ? previous : zone;
    }

    @Override
    public Set<String> getAvailableIDs() {
        return mAvailableIds;
    }

    /**
     * Short display name in US English. The daylight flag selects the summer-time name, and the
     * result serves as a Joda name key.
     */
    private static String shortName(String id, boolean daylight) {
        return TimeZone.getTimeZone(id).getDisplayName(daylight, TimeZone.SHORT, Locale.US);
    }

    /**
     * A zone whose offsets and transitions come from java.time rules.
     */
    private static final class RulesDateTimeZone extends DateTimeZone {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so it is not written when the zone is serialized.
         */
        private final transient ZoneRules mRules;
        private final String mStandardName;
        private final String mDaylightName;

        RulesDateTimeZone(String id, ZoneRules rules) {
            super(id);
            mRules = rules;
            mStandardName = shortName(id, false);
            mDaylightName = shortName(id, true);
        }

        @Override
        public String getNameKey(long instant) {
            // The name key follows whether daylight saving is in force at that instant, not
            // whether the offset differs from standard.
            return mRules.isDaylightSavings(Instant.ofEpochMilli(instant)) ? mDaylightName : mStandardName;
        }

        @Override
        public int getOffset(long instant) {
            return mRules.getOffset(Instant.ofEpochMilli(instant)).getTotalSeconds() * 1000;
        }

        @Override
        public int getStandardOffset(long instant) {
            return mRules.getStandardOffset(Instant.ofEpochMilli(instant)).getTotalSeconds() * 1000;
        }

        @Override
        public boolean isFixed() {
            // Always false; fixed-offset rules never reach this class, because getZone sends them
            // to FixedDateTimeZone.
            return false;
        }

        /**
         * The first transition after instant, or instant itself when there is none.
         */
        @Override
        public long nextTransition(long instant) {
            // Nothing lies after the end of the time line, so Long.MAX_VALUE comes back unchanged,
            // which Joda reads as "no further transition".
            if (instant == Long.MAX_VALUE) {
                return instant;
            }
            ZoneOffsetTransition transition = mRules.nextTransition(Instant.ofEpochMilli(instant));
            return transition == null ? instant : transition.getInstant().toEpochMilli();
        }

        /**
         * As Joda's own zones do: the last millisecond before the latest transition at or before
         * instant, or instant itself when there is none.
         */
        @Override
        public long previousTransition(long instant) {
            // The search below starts at instant + 1, which would overflow at Long.MAX_VALUE; both
            // extremes are returned unchanged as "no transition".
            if (instant == Long.MAX_VALUE || instant == Long.MIN_VALUE) {
                return instant;
            }
            // ZoneRules.previousTransition looks strictly before its argument, so searching from
            // instant + 1 includes a transition exactly at instant. With a transition at 1000 and
            // instant 1000, the search from 1001 finds 1000 and the method returns 999.
            ZoneOffsetTransition transition = mRules.previousTransition(Instant.ofEpochMilli(instant + 1));
            return transition == null ? instant : transition.getInstant().toEpochMilli() - 1;
        }

        @Override
        public boolean equals(Object other) {
            // Equality and the hash below depend on the id alone, so two instances built for the
            // same id are interchangeable.
            return other instanceof RulesDateTimeZone && getID().equals(((RulesDateTimeZone) other).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode() * 31 + 7;
        }
    }
}
