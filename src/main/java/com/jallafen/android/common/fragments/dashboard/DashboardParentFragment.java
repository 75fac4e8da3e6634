/*
 * Hosts the dashboard. An action bar dropdown picks which of three child tabs (day, calendar or
 * list) fills the child frame, and this fragment keeps the current day the tabs start on. The day
 * and calendar tabs read that day through getCurrentDay, store taps back through setCurrentDay,
 * and report month changes through setCurrentMonthYear so the dropdown label follows. Children are
 * found again by their fragment tags, so action bar changes and the Today menu item can reach
 * them. As the children's workout responder, it turns a tapped event, an empty day or the bottom
 * Log bar into navigation to the matching workout screen, or into the login dialog when no user is
 * signed in.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.dashboard.DashboardAdapter;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.workouts.ClientSelectorFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutTypesFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserPointsView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;

public class DashboardParentFragment extends AppFragment implements DrawerLayoutModule.ActionBarListener, ActionBar.OnNavigationListener, EndlessDayAdapter.WorkoutResponder {
    private static final String TAG = DashboardParentFragment.class.getSimpleName();

    @PIView(id = R.id.userPointsView)
    private UserPointsView userPointsView;

    private DateTime mCurrentDay;
    /**
     * The dropdown's month and year start from the day returned by DateUtils.getLenientDay.
     */
    private DashboardAdapter mDashboardAdapter = new DashboardAdapter(DateUtils.getLenientDay().getMonthOfYear(), DateUtils.getLenientDay().getYear());

    /**
     * Tab index: 0 is the day tab, 1 the calendar and anything else the list. It is kept so the
     * same tab returns when the child frame is set up again and when the dropdown is rebuilt.
     */
    private int mCurrentTab = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_empty;

        // Looks the points view up again from the current view instead of relying on the injected
        // field, and does nothing once the view is gone. onResume posts this runnable with a five
        // second delay.
        mUserInfoRunnable = new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    userPointsView = (UserPointsView) getView().findViewById(R.id.userPointsView);
                    if (userPointsView != null) {
                        userPointsView.refresh();
                    }
                }
            }
        };

    }

    @PIMethod
    private void setupChildFrame(FrameLayout childFrame) {
        // Restores whichever tab was last shown, which is the day tab at first.
        goToChild(mCurrentTab);
    }

    private boolean goToChild(int position) {

        // Without an activity nothing is replaced and mCurrentTab keeps its old value.
        if(getActivity() != null) {

            if(position == 0) {
                // The tags passed here are the ones getDashDayChild and getCalendarChild look up,
                // so the tag strings must stay in step.
                replaceChildFragment(DashDayFragment.class, null, false,
                        R.id.childFrame, getString(R.string.tag_dash_day));
            } else if(position == 1) {
                replaceChildFragment(CalendarDashboardFragment.class, null, false,
                        R.id.childFrame, getString(R.string.tag_calendar_dashboard));
            } else {
                replaceChildFragment(ListDashboardFragment.class, null, false,
                        R.id.childFrame, getString(R.string.tag_list_dashboard));
            }

            mCurrentTab = position;
        }

        // Returns false whether or not a child was shown, and onNavigationItemSelected passes this
        // value straight on.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        hideBackCaret();

        // The bottom bar's Log button takes the same path as tapping an empty day, dated today.
        getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a workout dated today.
                onNoEventClick(DateUtils.getLenientDay());
            }
        });

        // Below API level 17 the options menu is rebuilt again after half a second.
        if (!DeviceInfo.isAboveOrEqualToApiLevel(17)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    supportInvalidateOptionsMenu();
                }
            }, 500);
        }

        // Reloads the user's points five seconds after the screen resumes.
        handler.postDelayed(mUserInfoRunnable, 5000);

        TagManager tm = TagManager.getInstance(getContext());
        DataLayer dl = tm.getDataLayer();
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @PIMethod()
    private void setupUserPointsView(UserPointsView pointsView) {
        pointsView.getPointsForUser().setTextColor(getResources().getColor(android.R.color.black));
        pointsView.getUserName().setTextColor(getResources().getColor(android.R.color.black));
        pointsView.refresh();
    }

    @Override
    public void actionBarForFragment(boolean selected) {
        // Need to setup action bar
        if(!selected) {
            // The adapter and callback are installed, and the saved tab reselected, only when the
            // bar is not already in list mode, so repeated calls don't reset the dropdown.
            if (getActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                getActionBar().setListNavigationCallbacks(mDashboardAdapter, this);
                // Navigate to tab
                getActionBar().setSelectedNavigationItem(mCurrentTab);
            }
            // The title is hidden and the back caret cleared on every unselected call, whether or
            // not the mode changed.
            getActionBar().setDisplayShowTitleEnabled(false);
            hideBackCaret();
        }

        // Each child found by tag gets the same flag. A child that is not currently added comes
        // back null and is skipped.
        CalendarDashboardFragment child = getCalendarChild();
        if(child != null) {
            child.actionBarForFragment(selected);
        }

        DashDayFragment dchild = getDashDayChild();
        if(dchild != null) {
            dchild.actionBarForFragment(selected);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Today item is added only while the drawer is closed. PowerInflater then wires menu
        // clicks to this fragment's annotated menu methods.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(Menu.NONE, R.id.today, Menu.NONE, getString(R.string.today)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // Called when a dropdown entry is chosen; the entry index becomes the tab number in
        // goToChild.
        return goToChild(i);
    }

    public void setCurrentMonthYear(int month, int year) {
        // The calendar tab calls this as pages change, so the dropdown shows the month in view.
        mDashboardAdapter.setMonthYear(month, year);
    }

    @Override
    public void onEventClick(Event event, DateTime date) {
        // A "workout" event opens the log screen for that planned workout, and a "logged-workout"
        // event opens its details. Both pass the owner id and the date, and any other object type
        // does nothing.
        if(event.getObjectType().equals("workout")) {
            Bundle bundle = new Bundle();
            bundle.putLong("userId", event.getOwnerId());
            bundle.putSerializable("date", date);
            bundle.putLong("planWorkoutId", event.getObjectId());
            replaceFragment(LogWorkoutFragment.class, bundle, true, getString(R.string.tag_log_workout));
        } else if(event.getObjectType().equals("logged-workout")) {
            Bundle bundle = new Bundle();
            bundle.putLong("userId", event.getOwnerId());
            bundle.putSerializable("date", date);
            bundle.putLong("userWorkoutId", event.getObjectId());
            replaceFragment(UserWorkoutFragment.class, bundle, true, getString(R.string.tag_workout_details));
        }
    }

    @Override
    public void onNoEventClick(DateTime date) {
        // Also the bottom bar's Log, dated today.
        if (User.currentUser() == null) {
            showLoginDialog();
        } else {
            Bundle extras = new Bundle();
            // Trainers in trainer mode pick a client first; everyone else goes straight to workout
            // types for themselves, dated with the given day.
            if (Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer()) {
                // The day is stored under "date" here and under "selectedDate" in the other
                // branch.
                extras.putSerializable("date", date);
                getMainActivity().getDrawerLayoutModule().replaceFragment(ClientSelectorFragment.class, extras, true, R.id.ContentView, getString(R.string.tag_select_client));
            } else {
                extras.putSerializable("selectedDate", date);
                extras.putSerializable("userId", User.currentUser().getUserId());
                getMainActivity().getDrawerLayoutModule().replaceFragment(LogWorkoutTypesFragment.class, extras, true, R.id.ContentView, getString(R.string.tag_select_workout));
            }
        }
    }

    @PIMenuMethod
    private void onMenuItemClickToday() {
        // Resets to today and pushes the day to whichever of the day and calendar tabs is present.
        // The list tab is not told, and the dropdown's month is not updated here.
        mCurrentDay = DateUtils.getLenientDay();
        CalendarDashboardFragment child = getCalendarChild();
        if(child != null) {
            child.setCurrentDay(mCurrentDay);
        }
        DashDayFragment dchild = getDashDayChild();
        if(dchild != null) {
            dchild.setCurrentDay(mCurrentDay);
        }
    }

    protected CalendarDashboardFragment getCalendarChild() {
        return ((CalendarDashboardFragment) getChildFragmentManager().findFragmentByTag(getString(R.string.tag_calendar_dashboard)));
    }

    /**
     * Returns null while the day tab is not added; getCalendarChild behaves the same for the
     * calendar tab.
     */
    protected DashDayFragment getDashDayChild() {
        return ((DashDayFragment) getChildFragmentManager().findFragmentByTag(getString(R.string.tag_dash_day)));
    }

    protected void setCurrentDay(DateTime currentDay) {
        mCurrentDay = currentDay;
        // The adapter is touched only when the month or year differs. For example, with the
        // dropdown on month 3, a new day in month 4 of the same year calls setMonthYear(4, year),
        // while another day in month 3 leaves it alone.
        if(mDashboardAdapter.getMonth() != mCurrentDay.getMonthOfYear() || mDashboardAdapter.getYear() != mCurrentDay.getYear()) {
            mDashboardAdapter.setMonthYear(mCurrentDay.getMonthOfYear(), mCurrentDay.getYear());
        }
    }

    public DateTime getCurrentDay() {
        // Created lazily on first read from the current time, using a lenient Gregorian
        // chronology. It is then returned unchanged until setCurrentDay or the Today item replaces
        // it.
        if(mCurrentDay == null) {
            mCurrentDay = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        }
        return mCurrentDay;
    }
}
