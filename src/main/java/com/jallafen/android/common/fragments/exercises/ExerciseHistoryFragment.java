/*
 * Shows one user's recent history for a single exercise. The fragment creates a data source, and
 * the data source makes three server requests at once: the user, the exercise, and the user's
 * recent entries for that exercise. When the entries arrive, the workout ids they hold start a
 * fourth batch of requests, one per workout. Each response stores its result on the data source
 * and rebuilds the sections. The sections list holds a summary row first, then one date-headed
 * section per entry with its set rows, an optional notes row and a total row. The fragment only
 * updates its title and user badge once canShowData reports that all four results are present and
 * non-empty.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryNotesCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistorySetCellView;
import com.jallafen.android.common.views.exercises.ExerciseHistoryTotalCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.ListUtils;
import com.lorretor.android.util.MapUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Builds and shows the history list, and acts as both the screen delegate and the selection
 * delegate for its data source.
 */
public class ExerciseHistoryFragment extends ContentFragment {
    private static final String TAG = "ExerciseHistoryFragment";

    /**
     * Passed unchanged both to Exercise.show and as the exercise_id filter of the entries request,
     * so it must be a value that both accept.
     */
    @PIArg(required = true, nonNull = true)
    private Object exerciseIdOrSlug;

    /**
     * A null value is treated as the current user by updateUserUi.
     */
    @PIArg(required = true, nonNull = true)
    private Long userId;

    @PIView
    private StickyListHeadersListView listView;

    @PIView
    private UserMnemonicView userMnemonicView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place when the base class's
        // onCreate runs.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        // The title starts empty and becomes "History" in updateNavbarUi, once the data can be
        // shown.
        mLayout = R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No Recent %{exercise.one} History Found"));

        // An adapter that survives a view rebuild and already holds complete data is attached
        // again without refetching. If it is missing or incomplete, a new data source replaces it
        // and every request starts over.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);

            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();

        getMainActivity().hideBottomBar();

        // Sends a screenView event named by TAG to the tag manager data layer each time the screen
        // resumes, and logs the same name to Crashlytics.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf(
                "screenName", TAG
        ));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the drawer is open, the menu item click wiring is skipped.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Nothing about the title or the user badge changes until every piece of data that
        // canShowData checks has arrived.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateNavbarUi();
        updateUserUi();
    }

    private void updateNavbarUi() {
        mTitle = "History";

        // The options menu is only invalidated while the search view is closed.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    protected void updateUserUi() {
        // A null userId, or one whose int value equals the current user's, counts as the current
        // user. In that case the badge is hidden, and it is shown only for someone else's history.
        // A non-null userId needs User.currentUser() to return a user.
        Boolean isCurrentUser = userId == null || userId.intValue() == User.currentUser().getUserId().intValue();

        userMnemonicView.setVisibility(isCurrentUser ? View.GONE : View.VISIBLE);
        // Reaching here means canShowData passed, so the data source's user is not null.
        userMnemonicView.setUser(getAdapter().user);
    }

    private ExerciseHistoryDataSource getAdapter() {
        // The cast holds because initDataSource only assigns an ExerciseHistoryDataSource to
        // adapter.
        return (ExerciseHistoryDataSource) adapter;
    }

    protected void initDataSource() {
        // The list view's context is used, and this fragment is passed as both delegates.
        adapter = new ExerciseHistoryDataSource(listView.getContext(), this, this, userId, exerciseIdOrSlug);

        listView.setAdapter(adapter);
    }

    /**
     * Each request kind has its own flag constant: 1, 2, 4 and 8, distinct powers of two. Each
     * constant goes to the base class's loading, loaded and failed helpers and keys the state of
     * one request.
     */
    private class ExerciseHistoryDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int REQUEST_USER = 1;
        private static final int REQUEST_EXERCISE = 2;
        private static final int REQUEST_USER_WORKOUT_BLOCK_EXERCISES = 4;
        private static final int REQUEST_USER_WORKOUTS = 8;

        private Object exerciseIdOrSlug;
        private Long userId;
        private User user;
        private Exercise exercise;
        private List<UserWorkoutBlockExercise> userWorkoutBlockExercises;
        private Map<Long, UserWorkout> userWorkouts;

        public ExerciseHistoryDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, Long userId, Object exerciseIdOrSlug) {
            super(context, delegate, selectionDelegate);

            this.userId = userId;
            this.exerciseIdOrSlug = exerciseIdOrSlug;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // A Handler built with no arguments posts to the current thread's looper. The 10 ms
            // delay lets the constructor return, so initDataSource can assign and attach the
            // adapter before any request starts.
            new Handler().postDelayed(runnable, 10);
        }

        @Override
        public void requestData() {
            // These three requests run independently. The workouts request is not started here,
            // because it needs the workout ids from the entries response.
            requestUser();
            requestExercise();
            requestUserWorkoutBlockExercises();
        }

        private void requestUser() {
            // A call made while this request is still in flight is dropped. A new attempt clears
            // the loaded and failed marks left by the previous one.
            if (isLoading(REQUEST_USER)) {
                return;
            }

            setLoading(REQUEST_USER);
            clearLoaded(REQUEST_USER);
            clearFailed(REQUEST_USER);

            notifyDelegateRequestStarted("user");

            // Unlike the other requests, this one clears its loading flag in the always callback.
            // So it still counts as loading while processUserResponse rebuilds the sections.
            User.show(userId, null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse response) {
                            setLoaded(REQUEST_USER);

                            processUserResponse((User) response.getResult());
                            notifyDelegateDataUpdated("user");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            setFailed(REQUEST_USER);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object o, Object o2) {
                            clearLoading(REQUEST_USER);

                            notifyDelegateRequestResolved("user");
                        }
                    });
        }

        public void requestExercise() {
            if (isLoading(REQUEST_EXERCISE)) {
                return;
            }

            setLoading(REQUEST_EXERCISE);
            clearLoaded(REQUEST_EXERCISE);
            clearFailed(REQUEST_EXERCISE);

            notifyDelegateRequestStarted("exercise");

            Exercise.show(exerciseIdOrSlug, null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse response) {
                            // The loading flag is cleared before processing, so isLoading is
                            // already false by the time the rebuild runs.
                            clearLoading(REQUEST_EXERCISE);
                            setLoaded(REQUEST_EXERCISE);

                            processExerciseResponse((Exercise) response.getResult());
                            notifyDelegateDataUpdated("exercise");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            clearLoading(REQUEST_EXERCISE);
                            setFailed(REQUEST_EXERCISE);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object o, Object o2) {
                            notifyDelegateRequestResolved("exercise");
                        }
                    });
        }

        private void requestUserWorkoutBlockExercises() {
            if (isLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES)) {
                return;
            }

            setLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
            clearLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
            clearFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

            notifyDelegateRequestStarted("userWorkoutBlockExercises");

            // The anonymous HashMap subclass fills the query: the exercise filter, a per value of
            // 20, and a sort on workout date descending. The history therefore lists the newest
            // workouts first.
            Map params = new HashMap<String, Object>() {{
                put("exercise_id", exerciseIdOrSlug);
                put("per", 20);
                put("q[s]", "workout_workout_date desc");
            }};

            // This request uses the PriorityFresh cache policy, while the other three requests use
            // XOR.
            UserWorkoutBlockExercise.index(userId, params, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse response) {
                            clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                            setLoaded(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);

                            // Processing this response is what triggers the workouts request, so
                            // the entries must load before the workouts do.
                            processUserWorkoutBlockExercisesResponse((List<UserWorkoutBlockExercise>) response.getResult());
                            notifyDelegateDataUpdated("userWorkoutBlockExercises");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            clearLoading(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                            setFailed(REQUEST_USER_WORKOUT_BLOCK_EXERCISES);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object o, Object o2) {
                            notifyDelegateRequestResolved("userWorkoutBlockExercises");
                        }
                    });
        }

        private void requestUserWorkouts(List<Long> userWorkoutIds) {
            // While an earlier workouts batch is in flight, a new list of ids is dropped rather
            // than queued.
            if (isLoading(REQUEST_USER_WORKOUTS)) {
                return;
            }

            // With no ids, the workouts map becomes empty and no request is made. canShowData then
            // stays false.
            if (userWorkoutIds == null || userWorkoutIds.size() < 1) {
                processWorkoutsResponse(null);
                return;
            }

            List<Promise> promises = new ArrayList<>();

            // Each show call starts its request here, before the loading flags are set below. A
            // workout id that appears twice is fetched twice.
            for (Long userWorkoutId : userWorkoutIds) {
                promises.add(UserWorkout.show(userWorkoutId, null, Api.HTTPCachePolicy.XOR));
            }

            setLoading(REQUEST_USER_WORKOUTS);
            clearLoaded(REQUEST_USER_WORKOUTS);
            clearFailed(REQUEST_USER_WORKOUTS);

            notifyDelegateRequestStarted("workouts");

            // The combined promise resolves only after every workout request succeeds, with
            // results in the same order as the promises. If any one fails, the fail callback runs
            // instead and no workouts are stored.
            new DefaultDeferredManager()
                    .when(promises.toArray(new Promise[promises.size()]))
                    .done(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults result) {
                            List<UserWorkout> workouts = new ArrayList<>();

                            for (OneResult r : result) {
                                Api.ApiResponse userWorkoutResponse = (Api.ApiResponse) r.getResult();
                                UserWorkout userWorkout = (UserWorkout) userWorkoutResponse.getResult();

                                workouts.add(userWorkout);
                            }

                            clearLoading(REQUEST_USER_WORKOUTS);
                            setLoaded(REQUEST_USER_WORKOUTS);

                            processWorkoutsResponse(workouts);
                            notifyDelegateDataUpdated("workouts");
                        }
                    }).fail(new FailCallback() {
                @Override
                public void onFail(Object o) {
                    clearLoading(REQUEST_USER_WORKOUTS);
                    setFailed(REQUEST_USER_WORKOUTS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object o, Object o2) {
                    notifyDelegateRequestResolved("workouts");
                }
            });
        }

        private void processUserResponse(User response) {
            user = response;

            generateViewModel();
        }

        private void processExerciseResponse(Exercise response) {
            exercise = response;

            generateViewModel();
        }

        private void processUserWorkoutBlockExercisesResponse(List<UserWorkoutBlockExercise> response) {
            userWorkoutBlockExercises = response;

            // Collections2.transform returns a lazy view. It is copied into an ArrayList so that a
            // fixed list of ids, one per entry and duplicates kept, goes to requestUserWorkouts.
            Collection<Long> userWorkoutIds = Collections2.transform(response, new Function<UserWorkoutBlockExercise, Long>() {
                @Override
                public Long apply(UserWorkoutBlockExercise userWorkoutBlockExercise) {
                    return userWorkoutBlockExercise.getWorkoutId();
                }
            });

            requestUserWorkouts(new ArrayList<>(userWorkoutIds));
        }

        private void processWorkoutsResponse(List<UserWorkout> response) {
            // A fresh map replaces any earlier one, keyed by getUserWorkoutId. The rows builder
            // looks entries up by getWorkoutId, so each entry's workout id is expected to be a key
            // here.
            userWorkouts = new HashMap<>();

            if (response != null) {
                for (UserWorkout userWorkout : response) {
                    userWorkouts.put(userWorkout.getUserWorkoutId(), userWorkout);
                }
            }

            generateViewModel();
        }

        /**
         * Each process method asks for a rebuild through generateViewModel. The sections are only
         * rebuilt once all four results are present; an earlier call changes nothing. Example: two
         * entries, the first with 3 sets and notes, the second with 2 sets and none. The result is
         * 3 sections with 1, 5 and 3 rows.
         */
        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }

            // In every row and header map, the "type" key holds the cell view class and the other
            // keys hold that cell's data.
            sections = new ArrayList<>();

            // The first section has no header and one summary row, which gets the exercise and the
            // full entry list.
            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Object>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHistoryExerciseCellView.class);
                        put("exercise", exercise);
                        put("userWorkoutBlockExercises", userWorkoutBlockExercises);
                    }});
                }});
            }});

            for (final UserWorkoutBlockExercise item : userWorkoutBlockExercises) {
                final List<Object> rows = new ArrayList<>();

                // The header shows the workout date as weekday, month name, day of month and year.
                final String headerText = userWorkouts.get(item.getWorkoutId()).formatWorkoutDate("EEEE, MMMM d, yyyy");

                // The section map holds the rows list itself, so the rows added below appear in
                // this section even though they are added after it.
                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", SectionHeaderView.class);
                        put("text", headerText);
                    }});

                    put("rows", rows);
                }});

                for (final UserWorkoutBlockExerciseSet set : item.getSets()) {
                    rows.add(new HashMap<String, Object>() {{
                        put("type", ExerciseHistorySetCellView.class);
                        put("userWorkoutBlockExerciseSet", set);
                    }});
                }

                // A notes row is added only when the notes are neither null nor empty.
                if (StringUtils.isNotEmpty(item.getNotes())) {
                    rows.add(new HashMap<String, Object>() {{
                        put("type", ExerciseHistoryNotesCellView.class);
                        put("userWorkoutBlockExercise", item);
                    }});
                }

                // Every entry's section ends with one total row, even when the entry has no sets.
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseHistoryTotalCellView.class);
                    put("userWorkoutBlockExercise", item);
                }});
            }

            // The list is told to redraw only after the new sections list is complete.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // All four results must be present. An empty entry list or an empty workouts map keeps
            // the data from showing, so the history stays unshown when the user has no entries for
            // this exercise.
            return user != null && exercise != null && ListUtils.listNotNullOrEmpty(userWorkoutBlockExercises) && MapUtils.mapNotNullOrEmpty(userWorkouts);
        }
    }
}
