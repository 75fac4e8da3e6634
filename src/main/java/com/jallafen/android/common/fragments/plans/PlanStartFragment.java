/*
 * Drives the screen where a user picks workout days, rep maxes, a starting workout, a start date,
 * reminders and which existing plans to keep, then starts a workout plan. The inner adapter
 * fetches the chosen plan and the user's current plans in parallel. Once the user plans arrive it
 * fetches the plans they refer to, and after all three are present it builds one fixed list of row
 * views. Submitting posts the form through UserPlan.create. Choosing to train now builds a second
 * adapter whose finished reload is used to find today's scheduled workout and open the workout
 * logger.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.MathUtils;
import com.jallafen.android.common.views.PlanStartDateView;
import com.jallafen.android.common.views.PlanStartDaysView;
import com.jallafen.android.common.views.PlanStartPlanView;
import com.jallafen.android.common.views.PlanStartReminderView;
import com.jallafen.android.common.views.PlanStartRepsHeaderView;
import com.jallafen.android.common.views.PlanStartRepsItemView;
import com.jallafen.android.common.views.PlanStartSubmitView;
import com.jallafen.android.common.views.PlanStartWarningView;
import com.jallafen.android.common.views.PlanStartWorkoutView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Weeks;

/**
 * Acts as data-source and selection delegate for both adapters it creates, so each callback first
 * checks which adapter is reporting.
 */
public class PlanStartFragment extends ContentFragment {

    private static final String TAG = "PlanStartFragment";

    /**
     * Plan id or slug handed in as a fragment argument and passed unchanged to every
     * PlanStartAdapter, which sends it to Plan.show.
     */
    @PIArg
    Object planIdOrSlug;

    @PIView
    private ListView listView;
    /**
     * Set only after a plan starts and the user picks the positive button; it is never attached to
     * the list, and its resolved load is what didResolveRequest turns into navigation.
     */
    private PlanStartAdapter refreshAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the flag is already set when the base class's onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_start_plan;
        mTitle = getString(R.string.set_workout_days);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{workout plan.other} Found"));

        updateMainUi();

        // The adapter defers its first request, so updateMainUi above runs while nothing is
        // loading yet.
        adapter = new PlanStartAdapter(listView.getContext(), this, this, planIdOrSlug);
        listView.setAdapter(adapter);
    }

    @Override
    public void actionBarForFragment(boolean backMode) {
        super.actionBarForFragment(backMode);
        // Outside back mode this repeats the bottom-bar and back-caret setup that onResume also
        // does, keeping both in step when the action bar is rebuilt.
        if (!backMode) {
            getMainActivity().hideBottomBar();
            showBackCaret();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getMainActivity().hideBottomBar();
        showBackCaret();

        // Each resume pushes a screenView event to the Tag Manager data layer and leaves a
        // Crashlytics breadcrumb, so a screen reached again is counted again.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dl = tagManager.getDataLayer();
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", "PlanStartFragment"));
        Crashlytics.log("PlanStartFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void selected(String eventType, String elementType, String value) {
        // Only the submit button press is handled here; every other selection, including those
        // forwarded by the adapter, goes on to the fragment's own delegate.
        if (eventType.equals("pressed") && elementType.equals("button") && value.equals("submit")) {
            startPlan();
            return;
        }

        super.notifySelectionDelegate(eventType, elementType, value);
    }

    @Override
    public void didStartRequest(ScreenDataSourceAdapter adapter, String identifier) {
        // Loading-state UI follows only the list's adapter, and only while the content panel
        // exists.
        if (adapter != this.adapter || this.contentPanelView == null) return;

        updateMainUi();
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter adapter, String identifier) {
        // Guards against callbacks that arrive after the fragment has left its activity.
        if (getActivity() == null) return;

        if (adapter == this.adapter && this.contentPanelView != null) {
            updateMainUi();
        }

        // Past this point only the post-start reload matters.
        if (adapter != this.refreshAdapter) return;

        // isLoading reports the adapter's whole load flag, so this waits until the chain that ends
        // with the plans request is finished.
        if (adapter.isLoading()) return;

        if (adapter.hasFailedRequests()) {
            String msg = Settings.getInstance().getI18n().format("There was a problem starting this %{workout plan.other}");
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            return;
        }

        PlanStartAdapter psa = (PlanStartAdapter)adapter;
        // Uses the freshly loaded user plans and the plans they reference to list every workout
        // scheduled on the lenient current day across all active plans.
        List<PlanWorkout> todayWorkouts = getScheduledWorkoutsForDay(psa.userPlans, psa.workoutPlans, DateUtils.getLenientDay());
        PlanWorkout matchingWorkout = null;
        // The loop has no break, so if several of today's workouts belong to the started plan, the
        // last one in user-plan order is used.
        for (PlanWorkout workout : todayWorkouts) {
            if (workout.getPlanId().intValue() == this.refreshAdapter.getPlan().getPlanId().intValue()) {
                matchingWorkout = workout;
            }
        }

        // The new plan may not schedule anything today, for example when today is not one of the
        // chosen days or the start date is later; the user is told and sent home.
        if (matchingWorkout == null) {
            getMainActivity().getDialogModule().makeQuestion(getString(R.string.workout_none_scheduled), getString(R.string.alert_ok), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showHomeScreen();
                }
            });
            return;
        }

        // Opens the logger for the matched workout on a cleared back stack, so back does not
        // return to this form.
        Bundle bundle = new Bundle();
        bundle.putLong("userId", User.currentUser().getUserId());
        bundle.putSerializable("date", new DateTime());
        bundle.putLong("planId", matchingWorkout.getPlanId());
        bundle.putLong("planWorkoutId", matchingWorkout.getPlanWorkoutId());
        clearStackAndReplaceFragment(LogWorkoutFragment.class, bundle, false, getString(R.string.tag_log_workout));
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter adapter, String identifier) {
        if (adapter != this.adapter || this.contentPanelView == null) return;

        updateMainUi();
    }

    /**
     * Reads every choice from the row views built by generateViewModelDebounced, validates it, and
     * posts it as one JSON body.
     */
    private void startPlan() {
        PlanStartAdapter adapter = (PlanStartAdapter) this.adapter;
        List<String> days = adapter.getDays();
        Long workoutId = adapter.getSelectedWorkoutId();
        String date = adapter.getSelectedDate();
        Boolean addToCalendar = adapter.getReminderSelection();
        List<Long> keepUserPlanIds = adapter.getKeepUserPlanIds();

        // At least one workout day is required; nothing is sent otherwise.
        if (days.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.workout_days_empty_error), Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Integer> maxes = adapter.getMaxReps();

        // Every rep max must be 1 or more. extractMaxReps creates each entry with value 0, so any
        // entry still at 0 blocks the submit.
        for (String key : maxes.keySet()) {
            if (maxes.get(key) < 1) {
                Toast.makeText(getActivity(), getString(R.string.workout_reps_empty_error), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Long planId = adapter.getPlan().getPlanId();

        // user_plan always carries the plan id and starting workout id; days, start date, rep
        // maxes and kept plan ids are added only when present or non-empty.
        JSONObject userPlan = new JSONObject();
        userPlan.put("workout_plan_id", planId);
        userPlan.put("initial_plan_workout_id", workoutId);

        if (days != null) {
            userPlan.put("workout_days", DateUtils.getDaysArray(days));
        }

        if (date != null) {
            userPlan.put("started_at", date);
        }

        if (maxes != null && maxes.size() > 0) {
            userPlan.put("rep_maxes", maxes);
        }

        if (keepUserPlanIds != null && keepUserPlanIds.size() > 0) {
            userPlan.put("keep_plan_ids", keepUserPlanIds);
        }

        // Final body has the shape {"user_plan": {...}, "workout_reminders": true|false}.
        final JSONObject params = new JSONObject();
        params.put("user_plan", userPlan);
        params.put("workout_reminders", addToCalendar);

        Log.i(TAG, "params: " + params);

        // The list is disabled while the request runs and re-enabled in the always callback
        // whatever the outcome.
        setShowLoad(true);
        this.listView.setEnabled(false);

        UserPlan.create(params)
            .done(new DoneCallback<Api.ApiResponse<UserPlan>>() {
            @Override
            public void onDone(Api.ApiResponse<UserPlan> response) {
                // Each callback returns early if the fragment is no longer attached to its
                // activity.
                if (getMainActivity() == null) return;

                String msg = Settings.getInstance().getI18n().format("%{workout plan.one} was successfully started.");

                getMainActivity().getDialogModule().makeQuestion(msg, getString(R.string.alert_do_it_now), getString(R.string.alert_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive choice only creates refreshAdapter; its deferred reload
                        // ends in didResolveRequest, which opens today's workout or explains that
                        // none is scheduled.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            refreshAdapter = new PlanStartAdapter(listView.getContext(), PlanStartFragment.this, PlanStartFragment.this, planIdOrSlug);
                        } else {
                            showHomeScreen();
                        }
                    }
                });
            }
        }).fail(new FailCallback<Api.ApiErrorResponse>() {
            @Override
            public void onFail(Api.ApiErrorResponse apiErrorResponse) {
                if (getMainActivity() == null) return;

                String msg = Settings.getInstance().getI18n().format("There was a problem starting this %{workout plan.one}.");
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }).always(new AlwaysCallback<Api.ApiResponse<UserPlan>, Api.ApiErrorResponse>() {
            @Override
            public void onAlways(Promise.State state, Api.ApiResponse<UserPlan> userPlanApiResponse, Api.ApiErrorResponse apiErrorResponse) {
                if (getMainActivity() == null) return;

                // Runs after done or fail, so the loader and list state are restored even when the
                // start failed.
                setShowLoad(false);
                listView.setEnabled(true);
            }
        });
    }

    /**
     * Returns at most one workout per user plan, in user-plan order; user plans whose plan is
     * missing from the map, inactive or not yet started add nothing, and a null list gives an
     * empty result.
     */
    public List<PlanWorkout> getScheduledWorkoutsForDay(List<UserPlan> userPlans, Map<Long, Plan> workoutPlans, DateTime day) {
        List<PlanWorkout> workouts = new ArrayList<>();

        if (userPlans == null) return workouts;

        for (UserPlan userPlan : userPlans) {
            Plan plan = workoutPlans.get(userPlan.getWorkoutPlanId());
            PlanWorkout workout = getScheduledWorkoutForDay(userPlan, plan, day);
            if (workout != null) {
                workouts.add(workout);
            }
        }

        return workouts;
    }

    /**
     * Finds which workout of the plan falls on the given day by counting the plan's scheduled days
     * from the start date through that day and stepping that many workouts past the initial one,
     * wrapping round the plan.
     */
    private PlanWorkout getScheduledWorkoutForDay(UserPlan userPlan, Plan plan, DateTime day) {
        if (userPlan == null || plan == null) {
            return null;
        }

        // Compared as local date-times at midnight, so only the calendar day of the argument
        // matters.
        LocalDateTime localDay = DateUtils.toMidnight(day).toLocalDateTime();
        if (!userPlan.getIsActive()) return null;

        // A day whose weekday name is not in the plan's workout days has no workout.
        if (!userPlan.getWorkoutDays().contains(DateUtils.getFullDayString(day.getDayOfWeek()))) {
            return null;
        }

        // The start instant is read in UTC and cut to midnight, so the start counts as a date, not
        // a time.
        LocalDateTime start = new LocalDateTime(userPlan.getStartedAt().getMillis(), DateTimeZone.UTC).withMillisOfDay(0);

        // Days before the start date have no workout.
        if (localDay.compareTo(start) == -1) return null;

        int startDay = DateUtils.getDayOfWeekFromJoda(start.getDayOfWeek());

        int workoutDays = 0;
        for (int i = 0; i < userPlan.getWorkoutDays().size(); i++) {
            String dayString = userPlan.getWorkoutDays().get(i);
            int workoutDay = DateUtils.getDayOfWeekFromString(dayString);
            // Offset from the start to the first occurrence of this weekday on or after it. With
            // startDay 1 and workoutDay 3 it is (3 + 7 - 1) % 7 = 2; with workoutDay 0 it is (0 +
            // 7 - 1) % 7 = 6.
            int daysPast = (workoutDay + 7 - startDay) % 7;

            LocalDateTime dayTime = start.plusDays(daysPast);
            int cmp = dayTime.compareTo(localDay);
            // A weekday whose first occurrence is on or before the target day contributes that
            // occurrence plus one per whole week up to the target. With start on a Monday, days
            // Monday and Wednesday, and the target the Wednesday nine days later, Monday adds 1 +
            // 1 and Wednesday (seven days apart) adds 1 + 1, giving 4.
            if (cmp == -1 || cmp == 0) {
                workoutDays += Weeks.weeksBetween(dayTime, localDay).getWeeks() + 1;
            }
        }

        // A plan with no workouts yields nothing.
        long count = plan.getWorkouts().size();
        if (count < 1) return null;

        // Begins at the user's chosen initial workout. If that id is absent or not found, the
        // first workout is used.
        int startIndex = 0;
        if (userPlan.getInitialPlanWorkoutId() != null) {
            for (int i = 0; i < plan.getWorkouts().size(); i++) {
                if (plan.getWorkouts().get(i).getPlanWorkoutId().intValue() == userPlan.getInitialPlanWorkoutId().intValue()) {
                    startIndex = i;
                    break;
                }
            }
        }

        workoutDays -= 1; // zero-based offset from the initial workout
        // Continuing the example, 4 counted days become offset 3, so with startIndex 0 and three
        // workouts the index is getMod(3, 3).
        int index = MathUtils.getMod(startIndex + workoutDays, (int) count);
        return plan.getWorkouts().get(index);
    }

    /**
     * Loads the data behind the form and holds the row views that double as form fields, so the
     * fragment reads selections back through its getters.
     */
    private class PlanStartAdapter extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Separate power-of-two ids for the base class's loading, loaded and failed bookkeeping of
         * the three requests.
         */
        private static final int DATA_SOURCE_REQUEST_PLAN = 1;
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 2;
        private static final int DATA_SOURCE_REQUEST_PLANS = 4;

        /**
         * Null until the user plans request succeeds; canShowData needs it and workoutPlans both
         * set.
         */
        private List<UserPlan> userPlans;
        /**
         * Plans referenced by the user's plans, keyed by plan id; an empty map when the user has
         * no plans.
         */
        private Map<Long, Plan> workoutPlans;
        private Plan plan;
        /**
         * Ids of existing user plans the user toggled on to keep, in toggle order, each at most
         * once.
         */
        private List<Long> keepUserPlanIds = new ArrayList<>();
        /**
         * One map per distinct rep-max exercise, with id, name, count and value keys, rebuilt with
         * each view model.
         */
        private List<Map> mMaxReps;
        /**
         * Whole-load flag shared by the three requests and reported by isLoading.
         */
        private boolean isLoadingData;

        protected List<View> views;
        protected PlanStartDaysView daysView;
        protected PlanStartWorkoutView workoutView;
        protected PlanStartDateView dateView;
        protected PlanStartReminderView reminderView;
        protected PlanStartWarningView warningView;
        protected PlanStartSubmitView submitView;
        protected PlanStartRepsHeaderView repsView;

        private Object planIdOrSlug;

        /**
         * The first load is posted to the current thread's looper after 10 ms. This lets the
         * constructor return and the caller store the adapter in adapter or refreshAdapter first,
         * which the fragment's identity checks in its callbacks need.
         */
        public PlanStartAdapter(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate dataSourceDelegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, Object planIdOrSlug) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.planIdOrSlug = planIdOrSlug;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            new Handler().postDelayed(run, 10);
        }

        public Plan getPlan() {
            return this.plan;
        }

        /**
         * Ignored while a load is running; the flag is cleared when the plans request resolves,
         * after the user plans arrive, or when the user plans request fails.
         */
        public void requestData() {
            if (this.isLoadingData) return;
            this.isLoadingData = true;

            requestPlan();
            requestUserPlans();
        }

        /**
         * Skips if already in flight; otherwise it resets loaded and failed state so a retry
         * starts clean.
         */
        private void requestPlan() {
            if (isLoading(DATA_SOURCE_REQUEST_PLAN)) return;

            setLoading(DATA_SOURCE_REQUEST_PLAN);
            clearLoaded(DATA_SOURCE_REQUEST_PLAN);
            clearFailed(DATA_SOURCE_REQUEST_PLAN);

            notifyDelegateRequestStarted("plan");

            // On success the plan is stored and a view-model rebuild is attempted. It has no
            // effect until user plans and their plans are also present.
            Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.XOR)
                .done(new DoneCallback<Api.ApiResponse<Plan>> () {
                    @Override
                    public void onDone(Api.ApiResponse<Plan> response) {
                        clearLoading(DATA_SOURCE_REQUEST_PLAN);
                        setLoaded(DATA_SOURCE_REQUEST_PLAN);
                        Plan plan = response.getResult();
                        processPlanResponse(plan);
                        notifyDelegateDataUpdated("plan");
                    }
                })
                .fail(new FailCallback<Api.ApiErrorResponse> () {
                    @Override
                    public void onFail(Api.ApiErrorResponse apiErrorResponse) {
                        clearLoading(DATA_SOURCE_REQUEST_PLAN);
                        setFailed(DATA_SOURCE_REQUEST_PLAN);
                    }
                })
                .always(new AlwaysCallback<Api.ApiResponse<Plan>, Api.ApiErrorResponse>() {
                    @Override
                    public void onAlways(Promise.State state, Api.ApiResponse<Plan> planApiResponse, Api.ApiErrorResponse apiErrorResponse) {
                        notifyDelegateRequestResolved("plan");
                    }
                });
        }

        /**
         * Always asks for fresh data, so the post-start reload sees the plan that was just
         * created.
         */
        private void requestUserPlans() {
            if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) return;

            setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

            notifyDelegateRequestStarted("userPlans");

            // Success continues the chain into requestPlans instead of ending the load.
            UserPlan.index(null, Api.HTTPCachePolicy.PriorityFresh)
                .done(new DoneCallback<Api.ApiResponse<List<UserPlan>>>() {
                    @Override
                    public void onDone(Api.ApiResponse<List<UserPlan>> response) {
                        clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                        setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                        List<UserPlan> userPlans = response.getResult();
                        processUserPlansResponse(userPlans);
                        notifyDelegateDataUpdated("userPlans");
                    }
                })
                .fail(new FailCallback<Api.ApiErrorResponse>() {
                    @Override
                    public void onFail(Api.ApiErrorResponse apiErrorResponse) {
                        clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                        setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                        // A failure here ends the whole load, since requestPlans will not be
                        // reached.
                        isLoadingData = false;
                    }
                })
                .always(new AlwaysCallback<Api.ApiResponse<List<UserPlan>>, Api.ApiErrorResponse>() {
                    @Override
                    public void onAlways(Promise.State state, Api.ApiResponse<List<UserPlan>> apiResponse, Api.ApiErrorResponse apiErrorResponse) {
                        notifyDelegateRequestResolved("userPlans");
                    }
                });
        }

        /**
         * Requests only the plans the user's plans point to, as one comma-joined with_ids
         * parameter.
         */
        private void requestPlans() {
            if (isLoading(DATA_SOURCE_REQUEST_PLANS)) return;

            // Collections2.transform yields a view with one id per user plan; repeated ids are
            // kept, so two user plans on plan 12 send "12,12".
            Collection<Long> planIds = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                @Override
                public Long apply(UserPlan plan) {
                    return plan.getWorkoutPlanId();
                }
            });
            if (planIds == null || planIds.size() < 1) {
                // Valid response has no plans
                processPlansResponse(new ArrayList<Plan>());
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("with_ids", Joiner.on(",").join(planIds));

            setLoading(DATA_SOURCE_REQUEST_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_PLANS);

            notifyDelegateRequestStarted("plans");

            // The plans request resolves last in the chain, which is why the whole-load flag is
            // cleared in its always callback.
            Plan.index(params, Api.HTTPCachePolicy.XOR)
                .done(new DoneCallback<Api.ApiResponse<List<Plan>>>() {
                    @Override
                    public void onDone(Api.ApiResponse<List<Plan>> response) {
                        clearLoading(DATA_SOURCE_REQUEST_PLANS);
                        setLoaded(DATA_SOURCE_REQUEST_PLANS);
                        List<Plan> plans = response.getResult();
                        processPlansResponse(plans);
                        notifyDelegateDataUpdated("plans");
                    }
                })
                .fail(new FailCallback<Api.ApiErrorResponse>() {
                    @Override
                    public void onFail(Api.ApiErrorResponse apiErrorResponse) {
                        clearLoading(DATA_SOURCE_REQUEST_PLANS);
                        setFailed(DATA_SOURCE_REQUEST_PLANS);
                    }
                })
                .always(new AlwaysCallback<Api.ApiResponse<List<Plan>>, Api.ApiErrorResponse>() {
                    @Override
                    public void onAlways(Promise.State state, Api.ApiResponse<List<Plan>> listApiResponse, Api.ApiErrorResponse apiErrorResponse) {
                        // The whole load finishes here. On the empty-ids path this never runs,
                        // so isLoadingData stays set.
                        isLoadingData = false;
                        notifyDelegateRequestResolved("plans");
                    }
                });
        }

        /**
         * Stores the plan, then tries to build the rows.
         */
        private void processPlanResponse(Plan plan) {
            this.plan = plan;
            generateViewModel();
        }

        /**
         * Saving user plans before requestPlans matters, because requestPlans builds its id list
         * from this field.
         */
        private void processUserPlansResponse(List<UserPlan> plans) {
            this.userPlans = plans;
            requestPlans();
        }

        /**
         * Rebuilds the map from scratch; if two plans share an id, the later one in the list wins.
         */
        private void processPlansResponse(List<Plan> plans) {
            this.workoutPlans = new HashMap<>();
            for (Plan plan : plans) {
                this.workoutPlans.put(plan.getPlanId(), plan);
            }

            generateViewModel();
        }

        /**
         * Builds the rows in fixed order: days, optional rep-max header and items, starting
         * workout, start date, reminder, optional warning with one row per existing plan, then
         * submit. It does nothing until canShowData is true.
         */
        protected void generateViewModelDebounced() {
            if (!canShowData() || getContext() == null) return;

            // Rebuilt on every call, so any values entered in earlier rep rows are replaced by
            // fresh maps starting at 0.
            mMaxReps = extractMaxReps();

            this.views = new ArrayList<>();

            this.daysView = new PlanStartDaysView(getContext(), this.plan);
            this.views.add(this.daysView);

            // Rep rows appear only when some exercise in the plan has a rep-max exercise id and
            // count.
            if (mMaxReps.size() > 0) {
                PlanStartRepsHeaderView headerView = new PlanStartRepsHeaderView(getContext(), plan);
                views.add(headerView);

                for (Map rep : mMaxReps) {
                    PlanStartRepsItemView itemView = new PlanStartRepsItemView(getContext(), rep);
                    views.add(itemView);
                }
            }

            this.workoutView = new PlanStartWorkoutView(getContext(), this.plan);
            this.views.add(this.workoutView);

            this.dateView = new PlanStartDateView(getContext(), this.plan);
            this.views.add(this.dateView);

            this.reminderView = new PlanStartReminderView(getContext(), this.plan);
            this.views.add(this.reminderView);

            // The warning and keep toggles appear only when the user already has plans.
            if (this.userPlans.size() > 0) {
                this.warningView = new PlanStartWarningView(getContext(), this.plan);
                this.views.add(this.warningView);

                for (UserPlan userPlan : this.userPlans) {
                    Plan workoutPlan = this.workoutPlans.get(userPlan.getWorkoutPlanId());
                    // Each existing-plan row gets this adapter as selection delegate, so its
                    // toggles reach selected below.
                    PlanStartPlanView planView = new PlanStartPlanView(getContext(), userPlan, workoutPlan, this);
                    this.views.add(planView);
                }
            }

            this.submitView = new PlanStartSubmitView(getContext(), this.plan, this);
            this.views.add(this.submitView);

            notifyDataSetChanged();
        }

        /**
         * True only after all three pieces of data have arrived; until then getCount is 0 and the
         * list shows nothing.
         */
        @Override
        public Boolean canShowData() {
            return this.plan != null && this.userPlans != null && this.workoutPlans != null;
        }

        @Override
        public int getCount() {
            if (!canShowData()) return 0;
            return this.views.size();
        }

        /**
         * Every position reports the plan, since rows are prebuilt views rather than items.
         */
        @Override
        public Object getItem(int position) {
            return this.plan;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the prebuilt view for the position and ignores the recycled view, so each row
         * keeps its own state.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (position >= this.views.size()) return null;
            return this.views.get(position);
        }

        /**
         * A plan toggle flips the user plan id in keepUserPlanIds; value must be a numeric id
         * string. Every other selection, such as the submit press, goes on to the fragment.
         */
        public void selected(String eventType, String elementType, String value) {
            if (eventType.equals("toggle") && elementType.equals("plan")) {
                Long userPlanId = new Long(value);
                if (this.keepUserPlanIds.contains(userPlanId)) {
                    this.keepUserPlanIds.remove(userPlanId);
                } else {
                    this.keepUserPlanIds.add(userPlanId);
                }

                return;
            }

            super.notifySelectionDelegate(eventType, elementType, value);
        }

        @Override
        public Boolean isLoading() {
            return this.isLoadingData;
        }

        public List<String> getDays() {
            return this.daysView.getDays();
        }

        /**
         * Flattens the rep-max maps into "id_count" keys, for example id 42 and count "5" give
         * "42_5", matching the key built in extractMaxReps.
         */
        public Map<String, Integer> getMaxReps() {
            Map<String, Integer> maxes = new HashMap<>();
            for (Map exercise : mMaxReps) {
                String key = exercise.get("id") + "_" + exercise.get("count");
                maxes.put(key, (Integer) exercise.get("value"));
            }
            return maxes;
        }

        public Long getSelectedWorkoutId() {
            return this.workoutView.getSelectedWorkoutId();
        }

        public String getSelectedDate() {
            return this.dateView.getSelectedDate();
        }

        public Boolean getReminderSelection() {
            return this.reminderView.getSelection();
        }

        public List<Long> getKeepUserPlanIds() {
            return this.keepUserPlanIds;
        }

        /**
         * Scans every exercise in every block of every workout and keeps those with a rep-max
         * exercise id of at least 1 and a non-null count.
         */
        private List extractMaxReps() {
            List<PlanWorkoutBlockExercise> exercises = new ArrayList<>();

            for (PlanWorkout workout : plan.getWorkouts()) {
                for (PlanWorkoutBlock block : workout.getBlocks()) {
                    exercises.addAll(block.getExercises());
                }
            }

            Map<String, Map> exerciseNames = new HashMap<>();

            for (PlanWorkoutBlockExercise exercise : exercises) {
                Long id = exercise.getRepMaxExerciseId();
                String count = exercise.getRepMaxCount();

                // Exercises sharing id and count collapse into one entry, and the name from the
                // last one seen is kept.
                if (id >= 1 && count != null) {
                    String key = id + "_" + count;
                    Map item = new HashMap<>();
                    item.put("id", id);
                    item.put("name", exercise.getName());
                    item.put("count", count);
                    item.put("value", 0);
                    exerciseNames.put(key, item);
                }
            }

            // Order follows HashMap iteration, not the plan's exercise order.
            return new ArrayList<>(exerciseNames.values());
        }
    }

}
