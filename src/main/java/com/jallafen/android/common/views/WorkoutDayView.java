package com.jallafen.android.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.calendar.EndlessDayAdapter;

/**
 * One day of the dashboard list: the rows of its WorkoutDayAdapter under their section headers,
 * laid out one below the other. It rebuilds the rows when the day's events change, and sends a
 * tapped row to the WorkoutResponder.
 */
public class WorkoutDayView extends LinearLayout implements AdapterView.OnItemClickListener {
    private WorkoutDayAdapter mAdapter;
    private EndlessDayAdapter.WorkoutResponder mResponder;
    private CalendarDay mCalendarDay;

    /**
     * Any change in the adapter rebuilds every row.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindRows();
        }
    };

    /**
     * CalendarDay keeps its listeners weakly; this field keeps this one alive with the view.
     */
    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
        @Override
        public void onDayUpdated(CalendarDay day) {
            // An update that arrives before an adapter is set is ignored.
            if (mAdapter != null) {
                mAdapter.refreshData();
            }
        }
    };

    public WorkoutDayView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WorkoutDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setWorkoutDayAdapter(WorkoutDayAdapter adapter) {
        // The old adapter and day are unhooked first, so a reused view neither rebuilds for a
        // previous day nor stays registered with it.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        if (mCalendarDay != null) {
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);
        }
        mAdapter = adapter;
        // adapter must not be null.
        adapter.setOnItemClickListener(this);
        adapter.registerDataSetObserver(mObserver);
        mCalendarDay = CalendarCache.getCalendarDayForDay(adapter.getDay());
        mCalendarDay.registerDayListener(mDayUpdatedListener);
        // The adapter may have been built before its day's events arrived; this reloads and binds.
        adapter.refreshData();
    }

    public void setWorkoutResponder(EndlessDayAdapter.WorkoutResponder responder) {
        mResponder = responder;
    }

    public WorkoutDayAdapter getWorkoutDayAdapter() {
        return mAdapter;
    }

    private void bindRows() {
        // Rows are built anew with no convertView, so every change inflates all of them again.
        removeAllViews();
        // -1 makes the first row always get a header, as long as no header id is -1. Header ids 1,
        // 1, 2 give header, row, row, header, row.
        long section = -1;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getHeaderId(i) != section) {
                section = mAdapter.getHeaderId(i);
                addView(mAdapter.getHeaderView(i, null, this));
            }
            GroupCell row = mAdapter.getView(i, null, this);
            if (!row.hasUserWorkoutOrEvent()) {
                // The adapter wires only rows with a workout; the placeholder row is wired here.
                final int position = i;
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // There is no AdapterView, and position stands for the id. onItemClick
                        // uses only the view.
                        onItemClick(null, v, position, position);
                    }
                });
            }
            addView(row);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks on views that are not a GroupCell, or made before a responder is set, are
        // dropped.
        if (view instanceof GroupCell && mResponder != null) {
            GroupCell cell = (GroupCell) view;
            if (cell.getEvent() != null) {
                mResponder.onEventClick(cell.getEvent(), cell.getDate());
            } else {
                mResponder.onNoEventClick(cell.getDate());
            }
        }
    }
}
