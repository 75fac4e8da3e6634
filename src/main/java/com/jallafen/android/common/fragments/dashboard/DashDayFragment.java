/*
 * Shows the dashboard's day tab: a user points header, a strip of days, and the workout list from
 * the base class for the chosen day. The strip starts on the parent dashboard's current day.
 * Tapping a day makes it current and rebuilds the list, and the parent's Today item moves the
 * strip through setCurrentDay. Completed events passed to userStatsChanged mark workouts on the
 * strip. Tapping the points header opens the profile when canPerformActionWithLoggedIn allows it.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.calendar.CalendarAdapter;
import com.jallafen.android.common.calendar.CalendarCellView;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.DashboardDayStripView;
import com.jallafen.android.common.views.user.UserPointsView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DashDayFragment extends DashSwipeListBaseFragment implements UserWorkoutStatsView.UserStatsChangedListener,CalendarAdapter.OnCellClickListener {
    private static final String TAG = DashDayFragment.class.getSimpleName();

    @PIView
    private UserPointsView userPointsView;
    @PIView
    private DashboardDayStripView dashboardDayStripView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_dashboard;

        // Refreshes the strip only while the fragment is visible and the strip is bound; otherwise
        // the runnable does nothing.
        mUserInfoRunnable = new Runnable() {
            @Override
            public void run() {
                if (isVisible() && dashboardDayStripView != null) {
                    dashboardDayStripView.refresh();
                }
            }
        };
    }
    @PIMethod()
    private void setupUserPointsView(UserPointsView pointsView) {
        // Restyles the points view for this tab's white background with grey points text and a
        // black name, then loads its data.
        pointsView.setBackgroundColor(getResources().getColor(android.R.color.white));
        pointsView.getPointsForUser().setTextColor(getResources().getColor(R.color.exercise_detail_grey));
        pointsView.getUserName().setTextColor(getResources().getColor(android.R.color.black));
        pointsView.refresh();
    }
    @PIMethod()
    private void setupDashboardDayStripView(DashboardDayStripView stripView) {
        stripView.setOnCellClickListener(this);
        stripView.setCurrentDay(getDashboard().getCurrentDay());
        stripView.setSelectDay(getDashboard().getCurrentDay());
        // Here the strip itself serves as the base class's selection adapter, whereas the calendar
        // tab uses its pager's adapter.
        mSelectAdapter = stripView;
    }

    @Override
    public void actionBarForFragment(boolean selected) {
        // The parent passes its own flag down to this method. On false the points are reloaded,
        // and the null check covers a view that is not yet bound.
        if(!selected && userPointsView!=null) userPointsView.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // userPointsView must already be bound at this point, because unlike actionBarForFragment
        // there is no null check.
        userPointsView.refresh();

        TagManager tm = TagManager.getInstance(getContext());
        DataLayer dl = tm.getDataLayer();
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void userStatsChanged(List<Event> events) {
        // This replaces the base class's forwarding to a stats listener. Instead, the object ids
        // of the completed events become the strip's workout ids, kept in list order with
        // duplicates. An empty list sets no ids, and nothing happens while the strip is unbound.
        if(dashboardDayStripView == null) return;
        List<Long> completedIds = new ArrayList<>();
        for(Event event : events) {
            completedIds.add(event.getObjectId());
        }
        dashboardDayStripView.getUserStats().setWorkoutIds(completedIds);
    }

    @Override
    public void onCellClick(CalendarCellView cell, int pos) {
        DateTime day = cell.getDay();
        getDashboard().setCurrentDay(day);
        setWorkoutDay(day);
    }

    @PIMethod()
    private void onClickUserPointsView(){
        // Returns without navigating when canPerformActionWithLoggedIn is false.
        if (!canPerformActionWithLoggedIn())
            return;
        replaceFragment(com.jallafen.android.common.fragments.userprof.ProfileFragment.class, null, true, getString(R.string.tag_profile));
    }

    public void setCurrentDay(DateTime currentDay) {
        // Called by the parent's Today menu item; it moves the strip to the day and rebuilds the
        // workout list for it.
        dashboardDayStripView.setCurrentDay(currentDay);
        setWorkoutDay(currentDay);
    }


}
