package com.jallafen.android.common.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * The 42 day cells of a month grid: six Sunday-to-Saturday weeks starting with the week that holds
 * the first of the month, so the days before and after the month fill the first and last rows.
 */
public class CalendarAdapter extends BaseAdapter {
    public static final int CELL_COUNT = 42;

    private Context mContext;
    private DateTime mStartDay;
    private DateTime mFirstCellDay;
    private OnCellClickListener mOnCellClickListener;

    public CalendarAdapter(Context context, DateTime currentDay) {
        mContext = context;
        setDays(currentDay);
    }

    private void setDays(DateTime day) {
        mStartDay = day.withDayOfMonth(1).withTimeAtStartOfDay();
        // Joda numbers Monday 1 to Sunday 7, so a month starting on a Sunday has no days before it.
        int daysBefore = mStartDay.getDayOfWeek() == DateTimeConstants.SUNDAY ? 0 : mStartDay.getDayOfWeek();
        // Monday is 1, so a month starting on a Wednesday (3) begins its grid three days earlier,
        // on the Sunday before. At most six days come before the first, and 6 + 31 = 37 fits in
        // the 42 cells.
        mFirstCellDay = mStartDay.minusDays(daysBefore);
    }

    /**
     * Shows the month of the given day.
     */
    public void setCurrentDay(DateTime day) {
        setDays(day);
        notifyDataSetChanged();
    }

    /**
     * The first day of the month shown.
     */
    public DateTime getStartDay() {
        return mStartDay;
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        mOnCellClickListener = listener;
    }

    @Override
    public int getCount() {
        return CELL_COUNT;
    }

    @Override
    public DateTime getItem(int position) {
        // Positions 0 to 41 count days from the first cell. Position 0 may fall in the previous
        // month, and the last ones fall in the next.
        return mFirstCellDay.plusDays(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CalendarCellView getView(final int position, View convertView, ViewGroup parent) {
        CalendarCellView cell;
        if (convertView instanceof CalendarCellView) {
            cell = (CalendarCellView) convertView;
        } else {
            // parent may be null; the adapter's own context is used then.
            cell = new CalendarCellView(parent != null ? parent.getContext() : mContext);
        }
        cell.setDay(getItem(position));
        // The listener is read at click time, so cells made before it was set report too.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCellClickListener != null) {
                    mOnCellClickListener.onCellClick((CalendarCellView) v, position);
                }
            }
        });
        return cell;
    }

    public interface OnCellClickListener {
        void onCellClick(CalendarCellView view, int position);
    }
}
