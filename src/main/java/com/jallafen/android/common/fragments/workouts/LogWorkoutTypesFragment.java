/*
 * Shows the "log a workout" menu for one user: the rows are picked from that user's profile, their
 * workout plans and the workout events around a chosen date, and tapping a row opens the matching
 * logging screen. The fragment owns a private list adapter that fetches the user and the plans,
 * each guarded by a per-request loading flag, and builds the rows only once both have arrived.
 * Changing the date picker pushes the new date into the adapter, which refetches events for that
 * date and rebuilds the rows. Selections come back through selected(), which forwards userId and
 * the selected date to the next fragment.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.DatePicker;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.log.LogWorkoutTypesTypeCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The selected date lives in two places: this fragment's field, which is passed on to the next
 * screens, and the adapter's copy, which drives the event query. setupDatePicker and
 * initDataSource keep the two in step.
 */
public class LogWorkoutTypesFragment extends ContentFragment {
    /**
     * Declared required, and every navigation branch in selected() unboxes it with putLong.
     */
    @PIArg(required = true)
    private Long userId;

    @PIView
    private StickyListHeadersListView listView;

    @PIView
    private UserMnemonicView userMnemonicView;

    /**
     * Optional argument, but setupDatePicker and initDataSource both dereference it, so it must be
     * supplied before the view is built.
     */
    @PIArg
    private DateTime selectedDate;

    @PIView
    private DatePicker datePicker;

    private static final String TAG = "LogWorkoutTypesFragment";

    //region DSFragment
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate runs, so the flag is already in place while the base class
        // handles creation.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_log_workout_types;
        mTitle = getString(R.string.log_workout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_workout_plans_found);

        // A retained adapter that already holds the user and the plans is reattached as is, so
        // coming back to this screen does not refetch. Otherwise a new data source is built, and
        // it starts its own requests.
        if(adapter != null && adapter.canShowData()) {

            listView.setAdapter(adapter);
            updateMainUi();
        }
        else {

            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With the navigation drawer open, the menu click bindings are skipped.
        if(getMainActivity().isDrawerOpen()) {
            return;
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @PIMethod
    private void setupDatePicker(DatePicker datePicker) {
        // DatePicker months are 0-based and Joda months are 1-based. A selectedDate in March
        // (month 3) opens the picker on month 2.
        datePicker.init(selectedDate.getYear(), selectedDate.getMonthOfYear()-1, selectedDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Adds one back to the picker's 0-based month: picking index 2 gives Joda month 3.
                // Month is set before day, and the adapter is updated, which refetches that day's
                // events.
                selectedDate = DateUtils.getLenientDay().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                getAdapter().setSelectedDate(selectedDate);
            }
        });
    }
    //endregion

    //region Accessor Overrides
    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if(adapter != null && adapter.canShowData()) {
            updateUserUi();
        }
    }

    protected void updateUserUi() {
        // A null userId counts as the signed-in user. The mnemonic view appears only when logging
        // for someone else.
        Boolean isCurrentUser = userId == null || userId.intValue() == User.currentUser().getUserId().intValue();
        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        userMnemonicView.setUser(getAdapter().user);
    }
    //endregion

    //region DSSelectionDelegate
    @Override
    public void selected(String viewType, String subtype, String key) {
        // Keys are compared with the string form of each WorkoutTypeChoice constant, the same
        // value the data source stores under "id". Each branch builds its own arguments for the
        // next screen.
        if(viewType.equals("view") && subtype.equals("type") && key.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout)) {
            // Only open the scheduled workouts when the selected date has any

            List<Event> events = ((LogWorkoutTypesDataSource)adapter).getEvents();

            // The events list is the one from the last finished refreshEvents call. Until that
            // call completes, it is the empty list made in the constructor, so tapping the row
            // does nothing.
            if(events != null && events.size() > 0) {

                Bundle args = new Bundle();
                args.putLong("userId", userId);
                args.putSerializable("date", selectedDate);
                replaceFragment(ScheduledWorkoutsFragment.class, args, true, getString(R.string.tag_scheduled_workouts));

            }
        }

        // Starts a new form named "Custom Workout" for this user and date, and hands it to
        // LogWorkoutFragment as "workoutForm".
        if(viewType.equals("view") && subtype.equals("type") && key.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout)) {
            UserWorkoutFormObject workoutForm = new UserWorkoutFormObject(this
                    .userId, selectedDate, "Custom Workout");

            Bundle args = new Bundle();
            args.putLong("userId", userId);
            args.putSerializable("date", selectedDate);
            args.putSerializable("workoutForm", workoutForm);

            replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
        }

        // Opens the user's plans in compact mode with a back caret. This row only exists when the
        // user has at least one plan.
        if(viewType.equals("view") && subtype.equals("type") && key.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout)) {
            Bundle args = new Bundle();
            args.putBoolean("ShowBack", true);
            args.putLong("userId", userId);
            args.putSerializable("date", selectedDate);
            args.putLong("displayMode", UserPlansFragment.USER_PLANS_DISPLAY_MODE_COMPACT);

            replaceFragment(UserPlansFragment.class, args, true, getString(R.string.tag_user_plans));
        }

        if(viewType.equals("view") && subtype.equals("type") && key.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout)) {
            Bundle args = new Bundle();
            args.putLong("userId", userId);
            args.putSerializable("date", selectedDate);

            replaceFragment(FavoriteWorkoutsFragment.class, args, true, getString(R.string.tag_favorite_workouts));
        }

        if(viewType.equals("view") && subtype.equals("type") && key.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.RecentWorkout)) {
            Bundle args = new Bundle();
            args.putLong("userId", userId);
            args.putSerializable("date", selectedDate);

            replaceFragment(RecentWorkoutsFragment.class, args, true, getString(R.string.tag_recent_workouts));
        }

        // The base handler still runs for every selection, whether or not one of the branches
        // above navigated.
        super.selected(viewType, subtype, key);
    }
    //endregion

    //region ScreenDataSourceDelegate
    private LogWorkoutTypesDataSource getAdapter() {
        return (LogWorkoutTypesDataSource) adapter;
    }

    protected void initDataSource() {
        // The fragment acts as both the screen delegate and the selection delegate of the new
        // adapter.
        adapter = new LogWorkoutTypesDataSource(listView.getContext(), this, this, userId);
        // The date is set before the adapter is attached, which starts the event fetch right away,
        // so selectedDate must already be non-null here.
        getAdapter().setSelectedDate(selectedDate);
        listView.setAdapter(adapter);
    }

    /**
     * Holds its own userId, user, plans, date and events. Rows are built only when canShowData()
     * is true, meaning both the user and the plans have loaded.
     */
    private class LogWorkoutTypesDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_USER_PLANS = 2;

        private Long userId;
        private User user;
        private List<UserPlan> userPlans;
        private DateTime selectedDate;
        private List<Event> events;

        public LogWorkoutTypesDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId) {
            super(context, delegate, selectionDelegate);

            this.userId = userId;

            this.events = new ArrayList<>();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // The Handler uses the current thread's looper, so requestData runs about 10 ms later
            // and never inside the constructor. By then the caller has finished setSelectedDate
            // and setAdapter.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 10);
        }

        public void setSelectedDate(DateTime date) {
            this.selectedDate = date;
            refreshEvents();
        }

        public List getEvents() {
            return this.events;
        }

        @Override
        public void requestData() {

            requestUser();
            requestUserPlans();
        }

        private void requestUser() {
            // A second call while the user request is still in flight is ignored. Otherwise the
            // loaded and failed flags are reset before a fresh attempt.
            if(isLoading(REQUEST_USER)) {
                return;
            }

            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);

            notifyDelegateRequestStarted("user");

            // The listener in onDone registers the loaded state before the result is processed and
            // the delegate is told. A failure only marks the request as failed, so user stays at
            // its previous value.
            User.show(userId, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    setLoaded(REQUEST_USER);

                    Api.ApiResponse<User> response = (Api.ApiResponse<User>) o;
                    processUserResponse(response.getResult());
                    notifyDelegateDataUpdated("user");
                }
            }).fail(new FailCallback<Object>() {
                @Override
                public void onFail(Object e) {
                    setFailed(REQUEST_USER);
                }
            }).always(new AlwaysCallback<Object, Object>() {
                @Override
                public void onAlways(Promise.State state, Object o, Object o2) {
                    // Clearing the loading flag in always() makes a later requestUser possible
                    // whether the call succeeded or failed.
                    clearLoading(REQUEST_USER);
                    notifyDelegateRequestResolved("user");
                }
            });
        }

        private void requestUserPlans() {
            if (isLoading(REQUEST_USER_PLANS)) {
                return;
            }

            setLoading(REQUEST_USER_PLANS);
            clearLoaded(REQUEST_USER_PLANS);
            clearFailed(REQUEST_USER_PLANS);

            notifyDelegateRequestStarted("userPlans");

            Map<String, Object> params = new HashMap<>();
            params.put("user_id", userId);

            // Unlike requestUser, the loading flag is cleared separately in done and fail, before
            // the other state changes. always() only reports that the request has resolved.
            UserPlan.index(params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    clearLoading(REQUEST_USER_PLANS);
                    setLoaded(REQUEST_USER_PLANS);

                    Api.ApiResponse<List<UserPlan>> response = (Api.ApiResponse<List<UserPlan>>) o;
                    processUserPlansResponse(response.getResult());
                    notifyDelegateDataUpdated("userPlans");

                }
            }).fail(new FailCallback<Object>() {
                @Override
                public void onFail(Object e) {
                    clearLoading(REQUEST_USER_PLANS);
                    setFailed(REQUEST_USER_PLANS);
                }
            }).always(new AlwaysCallback<Object, Object>() {
                @Override
                public void onAlways(Promise.State state, Object o, Object o2) {
                    notifyDelegateRequestResolved("userPlans");
                }
            });
        }

        private void processUserResponse(User user) {
            this.user = user;
            generateViewModel();
        }

        private void processUserPlansResponse(List<UserPlan> userPlans) {
            this.userPlans = userPlans;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // The first of the two responses to arrive leaves the rows untouched. The second one
            // to arrive builds them.
            if(!canShowData()) {
                return;
            }

            sections = new ArrayList<>();
            List rows = new ArrayList<>();

            // The scheduled row is always present, but its arrow and subtitle follow the current
            // events list. That list comes from refreshEvents and does not gate canShowData, so
            // the row may first render as empty and change once the events arrive.
            final String scheduledSubtitle = this.events.size() > 0 ? "Select a scheduled workout" : "There are no scheduled workouts";
            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Scheduled Workout");
                put("subtitle", scheduledSubtitle);
                put("showArrow", events.size() > 0);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout);
            }});

            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Custom Workout");
                put("subtitle", "Create your own workout");
                put("showArrow", true);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout);
            }});

            // Example: a trainer in trainer mode with one plan and no events for the date gets
            // four rows: Scheduled (no arrow), Custom, Current Plan and Recent.
            if(userPlans.size() > 0) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", LogWorkoutTypesTypeCellView.class);
                    put("title", "A Workout from Current Plan(s)");
                    put("subtitle", "Select a different workout from the current workout plan(s) you're on");
                    put("showArrow", true);
                    put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout);
                }});
            }

            // The favorites row is hidden only when trainer mode is on and the signed-in user is a
            // trainer.
            Boolean isTrainerInTrainerMode = Settings.getInstance().getTrainerMode() && User.currentUser().getIsTrainer();

            if (!isTrainerInTrainerMode) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", LogWorkoutTypesTypeCellView.class);
                    put("title", "Favorite Workout");
                    put("subtitle", "Select a workout from your favorite workouts");
                    put("showArrow", true);
                    put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout);
                }});
            }

            rows.add(new HashMap<String, Object>() {{
                put("type", LogWorkoutTypesTypeCellView.class);
                put("title", "Recent Workout");
                put("subtitle", "Select a workout from your recent workouts");
                put("showArrow", true);
                put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.RecentWorkout);
            }});

            // Everything goes in a single unnamed section holding the rows in the order they were
            // added.
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            return user != null && userPlans != null;
        }

        private void refreshEvents() {
            // Queries a window from one day before to one day after the selected date. For a date
            // at midnight, that is 48 hours centred on it.
            final DateTime startDate = selectedDate.plusDays(-1);
            final DateTime endDate = selectedDate.plusDays(1);

            Event.index(new HashMap(){{
                // Epoch milliseconds are turned into whole seconds by integer division.
                put("start", startDate.getMillis() / 1000);
                put("end", endDate.getMillis() / 1000);
                put("object_type", "workout");
                put("user_id", userId);
            }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    Api.ApiResponse<List<Event>> response = (Api.ApiResponse<List<Event>>) o;
                    events = response.getResult();

                    generateViewModel();
                }
            }).fail(new FailCallback<Object>() {
                // A failed event fetch leaves the previous events and rows as they were.
                @Override
                public void onFail(Object e) {
                }
            });
        }
    }
    //endregion
}
