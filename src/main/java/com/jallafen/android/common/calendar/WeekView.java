package com.jallafen.android.common.calendar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * One Sunday-to-Saturday row of day cells, a page of the dashboard's day strip.
 */
public class WeekView extends LinearLayout implements ISelectView, View.OnClickListener {
    private static final int DAYS = 7;

    /**
     * The seven cells are made once, in setupUI. setStartDay only changes their days.
     */
    private CalendarCellView[] mCells = new CalendarCellView[DAYS];
    private DateTime mStartDay;
    private CalendarAdapter.OnCellClickListener mOnCellClickListener;

    public WeekView(Context context) {
        super(context);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(HORIZONTAL);
        for (int i = 0; i < DAYS; i++) {
            CalendarCellView cell = new CalendarCellView(context);
            cell.setOnClickListener(this);
            // Zero width with weight 1 gives seven equal columns across the row.
            addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            mCells[i] = cell;
        }
    }

    /**
     * Shows the week that holds the given day and marks the selected day in it.
     */
    public void setStartDay(DateTime day, DateTime selected) {
        // The ISO week runs Monday to Sunday; the row starts on the Sunday before its Monday.
        mStartDay = day.withDayOfWeek(DateTimeConstants.MONDAY).minusDays(1).withTimeAtStartOfDay();
        // A Wednesday the 10th has its Monday on the 8th, so the row runs from Sunday the 7th to
        // Saturday the 13th.
        for (int i = 0; i < DAYS; i++) {
            mCells[i].setDay(mStartDay.plusDays(i));
        }
        setSelectDay(selected);
    }

    public DateTime getStartDay() {
        return mStartDay;
    }

    public void setOnCellClickListener(CalendarAdapter.OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    @Override
    public boolean setSelectDay(DateTime day) {
        boolean shown = false;
        for (CalendarCellView cell : mCells) {
            // There is no early exit. Every cell that has a day gets the call, and the result is
            // true if any of them returned true.
            if (cell.getDay() != null && cell.initialize(day)) {
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Needs setStartDay first, since mStartDay is null until then. The start day plus one day is
     * the row's Monday.
     */
    @Override
    public int getSelectValue() {
        // The week of its Monday, as the ISO week year counts it.
        return mStartDay.plusDays(1).getWeekOfWeekyear();
    }

    @Override
    public void onClick(View view) {
        if (mOnCellClickListener != null) {
            // The cells are the only children and were added in order, so the index is 0 for
            // Sunday through 6 for Saturday.
            mOnCellClickListener.onCellClick((CalendarCellView) view, indexOfChild(view));
        }
    }
}
