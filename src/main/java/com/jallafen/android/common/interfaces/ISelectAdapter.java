package com.jallafen.android.common.interfaces;

import org.joda.time.DateTime;

/**
 * An adapter or pager whose pages show days and that can select one of them.
 */
public interface ISelectAdapter {
    /**
     * Selects the given day; returns whether the day is shown by the current page.
     */
    boolean setSelectDay(DateTime day);
}
