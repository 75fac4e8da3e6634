package com.jallafen.android.common.calendar;

import org.joda.time.DateTime;

/**
 * A calendar page (a month or a week) that can mark one day as selected.
 */
public interface ISelectView {
    /**
     * Marks the given day and unmarks the others; returns whether the day is shown on this page.
     */
    boolean setSelectDay(DateTime day);

    /**
     * The number of the shown period within its year: the month, or the week of the week year.
     */
    int getSelectValue();
}
