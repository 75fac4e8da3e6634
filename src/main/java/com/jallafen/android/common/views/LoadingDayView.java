package com.jallafen.android.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The workout list of one day. It follows the day in CalendarCache, so events fetched after the
 * list was built show up, and it shows a loading bar over a day without events until the day changes
 * or LOADING_TIMEOUT_MS has passed.
 */
public class LoadingDayView extends FrameLayout {
    private static final long LOADING_TIMEOUT_MS = 3000;

    @PIView
    private StickyListHeadersListView listView;

    @PIView
    private ProgressBar loadingProgressView;

    private WorkoutDayAdapter mAdapter;
    private CalendarDay mCalendarDay;

    /**
     * CalendarDay keeps its listeners weakly; this field keeps this one alive with the view.
     */
    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
        @Override
        public void onDayUpdated(CalendarDay day) {
            if (mAdapter != null) {
                // The bar is hidden only if the adapter then notifies mLoadedObserver.
                mAdapter.refreshData();
            }
        }
    };

    private DataSetObserver mLoadedObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any data change hides the bar, even if the day is still empty.
            setLoading(false);
        }
    };

    private Runnable mLoadingTimeout = new Runnable() {
        @Override
        public void run() {
            setLoading(false);
        }
    };

    public LoadingDayView(Context context) {
        super(context);
        setupUI(context);
    }

    public LoadingDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public LoadingDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_loading_day);
    }

    public void setAdapter(WorkoutDayAdapter adapter) {
        // Unregisters from the old day so it stops refreshing the replaced adapter.
        if (mCalendarDay != null) {
            mCalendarDay.unregisterDayListener(mDayUpdatedListener);
        }
        mAdapter = adapter;
        listView.setAdapter(adapter);

        // The day is looked up in the cache from the adapter's day, so the adapter must already
        // hold one.
        mCalendarDay = CalendarCache.getCalendarDayForDay(adapter.getDay());
        mCalendarDay.registerDayListener(mDayUpdatedListener);

        // A day without events may still be loading; the bar goes at the day's next refresh.
        boolean empty = mCalendarDay.allScheduledWorkouts().isEmpty() && mCalendarDay.allLoggedWorkouts().isEmpty();
        setLoading(empty);
        // A time-out posted for an earlier adapter must not hide this adapter's bar early.
        removeCallbacks(mLoadingTimeout);
        if (empty) {
            // A day with no events shows the bar for at most 3 seconds, unless the data changes
            // sooner.
            postDelayed(mLoadingTimeout, LOADING_TIMEOUT_MS);
        }
        adapter.setDataSetObserver(mLoadedObserver);
    }

    public WorkoutDayAdapter getAdapter() {
        return mAdapter;
    }

    private void setLoading(boolean loading) {
        loadingProgressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public boolean isLoading() {
        // The bar's visibility is the only loading state kept.
        return loadingProgressView.getVisibility() == View.VISIBLE;
    }

    /**
     * The sticky list wraps each row with its header; the listener gets the row itself.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        // A null listener clears the click listener instead of being wrapped.
        if (listener == null) {
            listView.setOnItemClickListener(null);
            return;
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows wrapped with their header are unwrapped, so listeners get the row view they
                // expect.
                View row = view instanceof WrapperView ? ((WrapperView) view).getItem() : view;
                listener.onItemClick(parent, row, position, id);
            }
        });
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    public StickyListHeadersListView getListView() {
        return listView;
    }
}
