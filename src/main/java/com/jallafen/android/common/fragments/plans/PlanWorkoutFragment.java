/*
 * Shows one plan workout as a sticky-header list: one section per block with a row per exercise,
 * plus a trailing description section when the workout has text. An inner data source, started
 * shortly after it is built, fetches the user (only when a userId is given) and the plan workout
 * in parallel, then fetches every exercise the workout names and builds the list rows from all
 * three results. Tapping an exercise row opens the exercise screen, and the bottom bar's log
 * button opens the workout log screen for the same workout and date. When the view is recreated
 * and the existing data source can already show its data, that source is reattached and no new
 * requests are made.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutDescriptionCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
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
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PlanWorkoutFragment extends ContentFragment {
    private static final String TAG = "PlanWorkoutFragment";

    @PIView
    private StickyListHeadersListView listView;

    @PIView
    private UserMnemonicView userMnemonicView;

    /**
     * Required; passed to the data source and forwarded to the log screen.
     */
    @PIArg(nonNull = true, required = true)
    private Long planWorkoutId;

    /**
     * Optional; null means no user is fetched and the mnemonic view stays hidden. The log button
     * may fill it from the current user.
     */
    @PIArg
    private Long userId;

    /**
     * Required; used only as an argument for the log screen.
     */
    @PIArg(nonNull = true, required = true)
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so it is in place whenever the base class's onCreate
        // reads it.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_plans;
        mTitle = getString(R.string.workout_details);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("No exercises found");
        // The adapter field outlives the view, so on recreation a source that can show data is
        // reattached to the new list. One that is still loading or failed is replaced, which
        // starts every request again.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter(this.adapter);
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        // Registered on every resume, so each return to this screen installs this listener for the
        // bottom bar.
        getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-out users are handed to canPerformActionWithLoggedIn and nothing is
                // opened.
                if (!UserInfoCache.isLoggedIn()) {
                    canPerformActionWithLoggedIn();
                    return;
                }
                // This writes the fragment's field, not the data source's copy, so the user
                // already loaded stays as it is.
                if (userId == null && User.currentUser()!= null) {
                    userId = User.currentUser().getUserId();
                }
                // Still null only when there is no current user; the tap is then ignored.
                if (userId == null ) {
                    return;
                }
                // DateTime goes in as a Serializable because Bundle has no dedicated type for it.
                Bundle args = new Bundle();
                args.putLong("userId", userId);
                args.putSerializable("date", date);
                args.putLong("planWorkoutId", planWorkoutId);
                replaceFragment(LogWorkoutFragment.class, args, true, getString(R.string.tag_log_workout));
            }
        });

        // Analytics screen-view event, pushed on each resume rather than once per fragment.
        TagManager.getInstance(getContext()).getDataLayer()
                .pushEvent("screenView", DataLayer.mapOf("screenName", "PlanWorkoutFragment"));
        Crashlytics.log(TAG);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // updateUserUi reads the data source's user, so it only runs once canShowData holds.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }
        updateUserUi();
    }

    // ----------------------------------------------------------------------------------------------
    // State
    // ----------------------------------------------------------------------------------------------
    protected void updateUserUi() {
        // Ids are compared by intValue. For example, userId 42 with current user 42 hides the
        // view, 43 shows it, and a non-null userId with no current user shows it.
        Boolean selfOrNullUserId = (userId == null) || (User.currentUser() != null && userId.intValue() == User.currentUser().getUserId().intValue());
        userMnemonicView.setVisibility(selfOrNullUserId ? View.GONE : View.VISIBLE);
        // When userId was null at construction, no user was requested, so this passes null.
        userMnemonicView.setUser(getAdapter().user);
    }

    // ----------------------------------------------------------------------------------------------
    // Selection Handler
    // ----------------------------------------------------------------------------------------------
    @Override
    public void selected(String action, String type, String value)
    {
        // value is the "block:exercise" index pair built as itemId in generateViewModelDebounced.
        // For example, "1:2" selects the third exercise of the second block, looked up again
        // through planWorkout.
        if (action.equals("view") && type.equals("exercise")) {
            String[] values = value.split(":");
            Integer blockIndex = Integer.parseInt(values[0]);
            Integer exerciseIndex = Integer.parseInt(values[1]);
            PlanWorkoutBlockExercise exercise = getAdapter().planWorkout.getBlocks().get(blockIndex).getExercises().get(exerciseIndex);
            Bundle args = new Bundle();
            // The numeric exercise id is sent under the exerciseIdOrSlug key.
            args.putLong("exerciseIdOrSlug", exercise.getExerciseId());
            if (userId != null) {
                args.putLong("userId", userId);
            }
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else {
            super.selected(action, type, value);
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Adapter
    // ----------------------------------------------------------------------------------------------
    private PlanWorkoutDataSource getAdapter() {
        return (PlanWorkoutDataSource)adapter;
    }

    /**
     * The fragment acts as both the screen delegate and the selection delegate. The new source
     * schedules its own requests, so nothing more is needed here.
     */
    protected void initDataSource() {
        adapter = new PlanWorkoutDataSource(listView.getContext(), this, this, userId, planWorkoutId);
        listView.setAdapter(this.adapter);
    }

    private class PlanWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Each request kind has its own distinct power-of-two flag for the loading, loaded and
         * failed state helpers.
         */
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_PLAN_WORKOUT = 2;
        private static final int REQUEST_EXERCISES = 4;

        /**
         * Copies taken at construction; later changes to the fragment's userId do not reach them.
         */
        private Long userId;
        private Long planWorkoutId;
        private Plan plan;
        private User user;
        private PlanWorkout planWorkout;
        /**
         * Keyed by exercise id. It stays null until the exercise step finishes and is an empty map
         * when the workout names no exercises.
         */
        private Map<Long, Exercise> exercises;

        public PlanWorkoutDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, Long planWorkoutId) {
            super(context, delegate, selectionDelegate);
            this.userId = userId;
            this.planWorkoutId = planWorkoutId;
            // Push execution past Fragment load
            final Runnable requestDataRunnable = new Runnable() {
                public void run() {
                    requestData();
                }
            };
            // The Handler is bound to the constructing thread's looper, and the 10 ms delay lets
            // the constructor and fragment setup finish before requests begin.
            Handler handler = new Handler();
            handler.postDelayed(requestDataRunnable, 10);
        }

        @Override
        public void requestData() {
            // The user request and the workout request run at the same time. The exercise request
            // waits for the workout.
            if (userId != null) {
                requestUser();
            }
            requestPlanWorkout();
        }

        // ----------------------------------------------------------------------------------------------
        // Network
        // ----------------------------------------------------------------------------------------------
        private void requestUser() {
            // A second call while this request is in flight is dropped. Loaded and failed flags
            // are reset so the outcome reflects only this attempt.
            if (isLoading(REQUEST_USER)) return;
            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);

            notifyDelegateRequestStarted("user");
            User.show(userId, null, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Api.ApiResponse>() {
                @Override
                public void onDone(Api.ApiResponse apiResponse) {
                    setLoaded(REQUEST_USER);
                    // Stores the user and asks for the view model. Rows are only built once
                    // canShowData also sees the workout and exercises.
                    processUserResponse((User) apiResponse.getResult());
                    notifyDelegateDataUpdated("user");
                }
            }).fail(new FailCallback<Object>() {
                @Override
                public void onFail(Object reason) {
                    setFailed(REQUEST_USER);
                }
            }).always(new AlwaysCallback<Api.ApiResponse, Object>() {
                @Override
                public void onAlways(Promise.State state, Api.ApiResponse apiResponse, Object o) {
                    clearLoading(REQUEST_USER);
                    notifyDelegateRequestResolved("user");
                }
            });
        }

        private void requestPlanWorkout() {
            if (isLoading(REQUEST_PLAN_WORKOUT)) return;
            setLoading(REQUEST_PLAN_WORKOUT);
            clearLoaded(REQUEST_PLAN_WORKOUT);
            clearFailed(REQUEST_PLAN_WORKOUT);

            notifyDelegateRequestStarted("planWorkout");
            PlanWorkout.show(planWorkoutId, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Api.ApiResponse>() {
                @Override
                public void onDone(Api.ApiResponse response) {
                    // Loading is cleared here, before processPlanWorkoutResponse chains the
                    // exercise request. The always callback clears it again.
                    clearLoading(REQUEST_PLAN_WORKOUT);
                    setLoaded(REQUEST_PLAN_WORKOUT);
                    PlanWorkout planWorkout = (PlanWorkout) response.getResult();
                    processPlanWorkoutResponse(planWorkout);
                    notifyDelegateDataUpdated("planWorkout");
                }
            }).fail(new FailCallback<Object>() {
                @Override
                public void onFail(Object e) {
                    setFailed(REQUEST_PLAN_WORKOUT);
                }
            }).always(new AlwaysCallback<Api.ApiResponse, Object>() {
                @Override
                public void onAlways(Promise.State state, Api.ApiResponse apiResponse, Object o) {
                    clearLoading(REQUEST_PLAN_WORKOUT);
                    notifyDelegateRequestResolved("planWorkout");
                }
            });
        }

        private void requestExercises(List<Long> ids) {
            // While exercises are loading, a new list of ids is ignored rather than queued.
            if (isLoading(REQUEST_EXERCISES)) return;
            // An empty id list skips the network and stores an empty map, so canShowData can still
            // pass for a workout with no exercises.
            if (ids.size() < 1) {
                processExercisesResponse(null);
                return;
            }

            List<Promise> promises = new ArrayList<>();

            for (Long exerciseId : ids) {
                // One request per id; a repeated id is fetched more than once, and the map later
                // keeps a single entry for it.
                promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
            }

            setLoading(REQUEST_EXERCISES);
            clearLoaded(REQUEST_EXERCISES);
            clearFailed(REQUEST_EXERCISES);

            notifyDelegateRequestStarted("exercises");
            // when() resolves only after every promise resolves and rejects on the first failure
            // with a OneReject. In that case no exercises are stored and canShowData stays false.
            new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults multipleResult) {
                    List<Exercise> exercises = new ArrayList<Exercise>();
                    for (OneResult result : multipleResult) {
                        // Each result is unwrapped twice: OneResult to ApiResponse, then to
                        // Exercise.
                        Api.ApiResponse response = (Api.ApiResponse) result.getResult();
                        exercises.add((Exercise) response.getResult());
                    }
                    clearLoading(REQUEST_EXERCISES);
                    setLoaded(REQUEST_EXERCISES);
                    processExercisesResponse(exercises);
                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject oneReject) {
                    setFailed(REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback<MultipleResults, OneReject>() {
                @Override
                public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejected) {
                    clearLoading(REQUEST_EXERCISES);
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processUserResponse(User user) {
            this.user = user;
            generateViewModel();
        }

        private void processPlanWorkoutResponse(PlanWorkout planWorkout) {
            this.planWorkout = planWorkout;
            // The exercise fetch is driven by the ids the workout reports, so it can only start
            // after the workout arrives.
            requestExercises(planWorkout.allExerciseIds());
        }

        private void processExercisesResponse(List<Exercise> exercisesList) {
            // A fresh map replaces any earlier one; for a duplicate id the later exercise wins.
            exercises = new HashMap<>();
            if (exercisesList != null) {
                for (Exercise exercise : exercisesList) {
                    exercises.put(exercise.getExerciseId(), exercise);
                }
            }
            generateViewModel();
        }

        // ----------------------------------------------------------------------------------------------
        // Sectioning
        // ----------------------------------------------------------------------------------------------
        @Override
        protected void generateViewModelDebounced() {
            // Bails out until the user (if needed), the workout and the exercises are present and
            // nothing is loading.
            if (!canShowData()) return;

            // Sections are rebuilt from scratch on each call, never patched.
            sections = new ArrayList<>();
            for (int i = 0; i < planWorkout.getBlocks().size(); i++) {
                final PlanWorkoutBlock planWorkoutBlock = planWorkout.getBlocks().get(i);

                final List<Map<String, Object>> rows = new ArrayList<>();
                // The section holds a reference to rows, so rows added below still appear in it.
                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});

                for (int j = 0; j < planWorkoutBlock.getExercises().size(); j++) {
                    final PlanWorkoutBlockExercise planWorkoutBlockExercise = planWorkoutBlock.getExercises().get(j);
                    // Null when the exercise id has no entry in the map; the row is still added
                    // with a null exercise.
                    final Exercise exercise = exercises.get(planWorkoutBlockExercise.getExerciseId());
                    // Encodes the block and exercise indices, for example "0:3"; selected() splits
                    // and parses this same format.
                    final String itemId = i + ":" + j;

                    rows.add(new HashMap<String, Object>() {{
                        put("type", PlanWorkoutBlockExerciseCellView.class);
                        put("planWorkoutBlock", planWorkoutBlock);
                        put("planWorkoutBlockExercise", planWorkoutBlockExercise);
                        put("exercise", exercise);
                        put("planWorkoutHasSpecialBlocks", planWorkout.getHasSpecialBlocks());
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "view");
                            put("type", "exercise");
                            put("value", itemId);
                        }});
                    }});
                }
            }
            // The description section comes after all block sections and only exists for non-empty
            // text.
            if (StringUtils.stringNotNullOrEmpty(planWorkout.getWorkoutDescription())) {
                final List<Map<String, Object>> rows = new ArrayList<>();
                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});

                rows.add(new HashMap<String, Object>() {{
                    put("type", PlanWorkoutDescriptionCellView.class);
                    put("workout", planWorkout);
                }});
            }
            // Tells the list to redraw from the new sections.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // All of these must hold before sections are built or the user UI is updated: the user
            // (if required), the workout and its exercises, and no request still loading.
            return (userId == null || user != null) && planWorkout != null && exercises != null && !isLoading();
        }
    }
}
