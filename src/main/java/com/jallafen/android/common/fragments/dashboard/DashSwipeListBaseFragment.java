/*
 * Shared base for the dashboard's day and calendar tabs. It owns the workout list view and fills
 * it with a fresh WorkoutDayAdapter for whichever day a subclass picks. Taps on the list's rows
 * become event or no-event calls on a responder, which is the parent dashboard once the list is
 * set up. It also forwards completed-event stats to an optional listener, and offers
 * mSelectAdapter and an empty refresh hook for subclasses.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.LoadingDayView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;

import java.util.List;

import org.joda.time.DateTime;

public abstract class DashSwipeListBaseFragment extends AppFragment implements AdapterView.OnItemClickListener, UserWorkoutStatsView.UserStatsChangedListener, AbsListView.OnScrollListener {

    @PIView
    protected LoadingDayView workoutDayView;

    /**
     * Subclasses assign this while setting up their views; nothing in this class reads it.
     */
    protected ISelectAdapter mSelectAdapter;

    private EndlessDayAdapter.WorkoutResponder mResponder;

    private UserWorkoutStatsView.UserStatsChangedListener mStatsListener;


    public DashboardParentFragment getDashboard() {
        // Throws a ClassCastException if the parent is a different kind of fragment, and returns
        // null if there is no parent.
        return ((DashboardParentFragment) getParentFragment());
    }

    public void setWorkoutResponder(EndlessDayAdapter.WorkoutResponder responder) {
        mResponder = responder;
    }

    public void setStatsChangedListener(UserWorkoutStatsView.UserStatsChangedListener responder) {
        mStatsListener = responder;
    }

    @PIMethod
    private void setupWorkoutDayView(LoadingDayView workoutDayView) {
        setWorkoutDay(getDashboard().getCurrentDay());
        // Replaces any responder set earlier through setWorkoutResponder, so a call to that setter
        // only lasts if it comes after this setup.
        mResponder = getDashboard();
        workoutDayView.setOnScrollListener(this);
    }

    protected void setWorkoutDay(DateTime day) {
        // Every day change builds a new adapter rather than reusing one. Both the adapter and the
        // list get this fragment as their click listener.
        WorkoutDayAdapter adapter = new WorkoutDayAdapter(day, this);
        adapter.setOnItemClickListener(this);
        workoutDayView.setAdapter(adapter);
        workoutDayView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only GroupCell rows are handled, and only once a responder exists. A cell with an event
        // goes to onEventClick and one without goes to onNoEventClick, both with the cell's date.
        if (view instanceof GroupCell && mResponder != null) {
            GroupCell cell = (GroupCell) view;
            if (cell.getEvent() != null) {
                mResponder.onEventClick(cell.getEvent(), cell.getDate());
            } else {
                mResponder.onNoEventClick(cell.getDate());
            }
        }
    }

    @Override
    public void userStatsChanged(List<Event> completedEvents) {
        // With no listener set, the stats are dropped.
        if (mStatsListener != null) {
            mStatsListener.userStatsChanged(completedEvents);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {}

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // Logs the first visible item, the visible count and the total count on every scroll.
        FZLog.d("DashSwipeListBaseFragment", "Stats: " + i + " " + i1 + " " + i2);
    }

    /**
     * Empty hook; the calendar tab overrides it to redraw its pager.
     */
    public void refresh() {
    }
}
