package com.jallafen.android.common.utils;

import org.joda.time.MutableDateTime;

/**
 * Lets out-of-range month and day values roll into neighbouring months and years instead of
 * throwing.
 */
public class ResolvedDateTime extends MutableDateTime
{
    @Override
    public void setMonthOfYear(int monthOfYear)
    {
        // Months are 1-based, so December (12) must stay in the current year
        int years = (monthOfYear - 1 - MathUtils.getMod(monthOfYear - 1, 12)) / 12;
        setYear(getYear() + years);
        int months = MathUtils.getMod(monthOfYear, 12);
        super.setMonthOfYear(months == 0 ? 12 : months);
    }

    @Override
    public void setDayOfYear(int dayOfYear)
    {
        super.setDayOfYear(dayOfYear);
    }

    @Override
    public void setDayOfMonth(int dayOfMonth)
    {
        if (dayOfMonth < 1) {
            while (dayOfMonth <= 0) {
                // Steps back one month, then adds that month's length, repeating until the day is
                // positive; for example 0 in March becomes the last day of February.
                setMonthOfYear(getMonthOfYear()-1);
                dayOfMonth += dayOfMonth().getMaximumValue();
            }
        }
        else if (dayOfMonth > dayOfMonth().getMaximumValue()) {
            // Example: 35 in a 31-day month moves 1 month ahead to day 4. Each step subtracts the
            // current month's length before moving on.
            while (dayOfMonth > dayOfMonth().getMaximumValue()) {
                dayOfMonth -= dayOfMonth().getMaximumValue();
                setMonthOfYear(getMonthOfYear() + 1);
            }
        }

        super.setDayOfMonth(dayOfMonth);
    }
}
