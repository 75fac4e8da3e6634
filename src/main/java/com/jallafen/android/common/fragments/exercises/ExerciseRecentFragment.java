/*
 * Shows the exercises from the current user's most recent workout entries, either for browsing or,
 * when selectedExerciseIds is passed in, for picking several of them. onViewCreated reattaches an
 * adapter that already has data, or builds an ExerciseRecentDataSource. The data source fetches
 * workout block exercises newest first, keeps one per exercise id, fetches each exercise, and then
 * filters and renders them in session order. Row taps come back through selected(): "view" opens
 * ExerciseFragment, "toggle" flips a selection, and anything else goes to the fragment tagged
 * delegateTagName. Done sends the chosen ids to that fragment and pops this screen off the back
 * stack.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseRecentFragment extends ContentFragment {
    private static final String TAG = "ExerciseRecentFragment";

    // Exposed Vars
    @PIArg
    private String delegateTagName;
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    // View Elements
    @PIView
    private StickyListHeadersListView listView;

    // Lifecycle
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The flag is set before super.onCreate, so it is already in place while the base class's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Setup
        setShowSearch(true);
        mLayout = R.layout.fragment_exercises;
        // The title stays empty until data arrives and updateNavbarUi sets either "Recent" or a
        // selection count.
        mTitle = "";
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup
        emptyTextView.setText(Settings.getInstance().getI18n().format("No Recent %{exercise.other} Found"));
        // When the view is recreated, for example on return from the back stack, an adapter that
        // has already loaded is reattached instead of fetching again; otherwise a new data source
        // starts its own request.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup
        showBackCaret();
        getMainActivity().hideBottomBar();
        // Records a screen view with TAG as the screen name and leaves TAG as a Crashlytics log
        // line.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    // Menu
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Setup
        if (getMainActivity().isDrawerOpen()) {
            // No items are added while the drawer is open.
            return;
        }

        // Item - Done
        if (selectedExerciseIds != null) {
            // The Done item exists only in selection mode.
            menu.add(0, R.id.done, 0, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Bind
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    // Search
    @Override
    protected void onQuery(final String query) {
        super.onQuery(query);

        // Setup
        if (adapter != null && adapter.canShowData()) {
            ((ExerciseRecentDataSource) adapter).setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(final boolean action) {
        if (!action) {
            // Rebuilding the menu when search closes brings back the Done item and the title.
            supportInvalidateOptionsMenu();
        }
    }

    // Actions
    @SuppressWarnings("unused")
    @PIMenuMethod
    private void onMenuItemClickDone() {
        // Search close
        if (mSearchView != null && isSearchViewOpen) {
            // While search is open, the first tap on Done only closes the search; a second tap
            // commits.
            search.collapseActionView();
            supportInvalidateOptionsMenu();
            return;
        }

        // Selector Actions
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // The ids are joined with commas, e.g. [12, 7] gives "12,7". Since "add"/"exercises"
            // matches neither case in selected(), the call is forwarded to the delegate fragment.
            ArrayList<Long> ids = new ArrayList<>(selectedExerciseIds);
            selected("add", "exercises", StringUtils.join(ids, ","));
        }

        // Close (1 = pop inclusive)
        getFragmentManager().popBackStack(getTag(), 1);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Abort Conditions
        if (adapter == null || !adapter.canShowData()) {
            // The navbar and search hint wait until the data source holds data.
            return;
        }

        // Update Ui
        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // For example, three ids give the title "3 Selected".
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = "Recent";
        }

        // The menu is left alone while search is open.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search Recent %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    // Selection Delegate
    @Override
    public void selected(final String command, final String relation, final String data) {
        // Screen Actions
        if (command.equals("view") && relation.equals("exercise")) {
            Bundle b = new Bundle();
            // data is the exercise id as a decimal string, taken from the row's payload; a
            // non-numeric value throws NumberFormatException.
            b.putLong("exerciseIdOrSlug", Long.parseLong(data));
            replaceFragment(ExerciseFragment.class, b, true, getString(R.string.tag_exercise));
            return;
        } else if (command.equals("toggle") && relation.equals("exercise")) {
            ((ExerciseRecentDataSource) adapter).toggleExerciseWithId(Long.parseLong(data));
            updateNavbarUi();
            return;
        }

        // Pass To Delegate
        ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
        if (delegate != null) {
            delegate.selected(command, relation, data);
        }
    }

    // Data Source
    protected void initDataSource() {
        // The fragment is passed as both the screen delegate and the selection delegate, so row
        // actions come back into selected().
        adapter = new ExerciseRecentDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    /**
     * Owns the two-step load, the query filter and the single-section view model. canShowData
     * stays false until allExercises is set.
     */
    private class ExerciseRecentDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        // Constants
        private static final int REQUEST_USER_WORKOUT_EXERCISES = 1;
        private static final int REQUEST_EXERCISES = 2;

        // Data Vars
        private String query;
        /**
         * Holds one entry per distinct exercise, in session order; filteredExercises is the subset
         * the list actually shows.
         */
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;
        private List<UserWorkoutBlockExercise> userWorkoutBlockExercises;
        private List<Long> selectedExerciseIds;

        // Lifecycle
        public ExerciseRecentDataSource(final Context context, final ScreenDataSourceAdapter.ScreenDataSourceDelegate screen, final ScreenDataSourceAdapter.SelectionDelegate selection, final List<Long> selectedIds) {
            super(context, screen, selection);
            this.selectedExerciseIds = selectedIds;

            // Request data shortly after construction
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The Handler is bound to the constructing thread's looper, so requestData runs there
            // once the constructor and the caller's setAdapter have returned.
            new Handler().postDelayed(task, 10);
        }

        // Data Vars
        public void setQuery(final String query) {
            this.query = query;

            // Apply Query
            if (StringUtils.stringNullOrEmpty(query)) {
                // An empty query restores the full list in session order. Otherwise exercises
                // match by case-insensitive substring in either the name or otherNames, and are
                // ordered by trimmed name length, shortest first. For the query "press", "Press"
                // comes before "Bench Press"; ties keep their filtered order because
                // Collections.sort is stable.
                filteredExercises = new ArrayList<>(allExercises);
            } else {
                filteredExercises = new ArrayList<>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(final Exercise exercise) {
                        if (exercise.getName() != null && exercise.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        return exercise.getOtherNames() != null && exercise.getOtherNames().toLowerCase().contains(query.toLowerCase());
                    }
                }));

                // Sort
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(final Exercise ex1, final Exercise ex2) {
                        String name1 = ex1.getName().trim();
                        String name2 = ex2.getName().trim();

                        return new Integer(name1.length()).compareTo(name2.length());
                    }
                });
            }

            generateViewModel();
        }

        @Override
        public void requestData() {
            requestUserWorkoutExercises();
        }

        private void requestUserWorkoutExercises() {
            // Returns at once while a fetch is still running, so repeated calls never overlap.
            if (isLoading(REQUEST_USER_WORKOUT_EXERCISES)) {
                return;
            }

            // Setup
            setLoading(REQUEST_USER_WORKOUT_EXERCISES);
            clearLoaded(REQUEST_USER_WORKOUT_EXERCISES);
            clearFailed(REQUEST_USER_WORKOUT_EXERCISES);
            notifyDelegateRequestStarted("userWorkoutExercises");

            User user = User.currentUser();
            // With no logged-in user the id 0 is used. The request asks for 50 entries per page,
            // newest workout date first, with a cache policy that favours fresh data.
            UserWorkoutBlockExercise.index((user == null ? 0L : user.getUserId()), new HashMap<String, Object>() {{
                put("per", 50);
                put("q[s]", "workout_workout_date desc");
            }}, Api.HTTPCachePolicy.PriorityFresh).
                    done(new DoneCallback() {
                        @Override
                        public void onDone(final Object o) {
                            clearLoading(REQUEST_USER_WORKOUT_EXERCISES);
                            setLoaded(REQUEST_USER_WORKOUT_EXERCISES);

                            Api.ApiResponse apiResponse = (Api.ApiResponse) o;
                            // The response's result is treated as the list of workout block
                            // exercises.
                            List<UserWorkoutBlockExercise> userWorkoutBlockExercises = (List<UserWorkoutBlockExercise>) apiResponse.getResult();

                            // Callbacks
                            processUserWorkoutBlockExercisesResponse(userWorkoutBlockExercises);
                            notifyDelegateDataUpdated("userWorkoutExercises");
                        }
                    }).
                    fail(new FailCallback() {
                        @Override
                        public void onFail(final Object rejection) {
                            clearLoading(REQUEST_USER_WORKOUT_EXERCISES);
                            setFailed(REQUEST_USER_WORKOUT_EXERCISES);
                        }
                    }).
                    always(new AlwaysCallback() {
                        @Override
                        public void onAlways(final Promise.State promiseState, final Object o, final Object o2) {
                            notifyDelegateRequestResolved("userWorkoutExercises");
                        }
                    });
        }

        private void requestExercises(final List<Long> exerciseIds) {
            // Like the first request, this returns while a fetch is in flight.
            if (isLoading(REQUEST_EXERCISES)) {
                return;
            }

            // Abort Conditions
            if (exerciseIds == null || exerciseIds.size() < 1) {
                // No ids happens only when no workout entries came back. In that case allExercises
                // becomes an empty list, so canShowData turns true and the empty state is shown.
                processExercisesResponse(null);
                return;
            }

            // Build Promises
            List<Promise> promises = new ArrayList<>();
            for (Long exerciseId : exerciseIds) {
                // One show request is started per id, before the loading flags are set.
                promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
            }

            // Setup
            setLoading(REQUEST_EXERCISES);
            clearLoaded(REQUEST_EXERCISES);
            clearFailed(REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            // Request Api
            DefaultDeferredManager deferredManager = new DefaultDeferredManager();
            // when() resolves only after every promise succeeds, and the results are gathered in
            // promise order. A failure of any of them leaves allExercises unset.
            deferredManager.when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(final MultipleResults results) {
                    List<Exercise> exercises = new ArrayList<>();
                    for (OneResult result : results) {
                        exercises.add((Exercise) ((Api.ApiResponse) result.getResult()).getResult());
                    }

                    clearLoading(REQUEST_EXERCISES);
                    setLoaded(REQUEST_EXERCISES);

                    // Callbacks
                    processExercisesResponse(exercises);
                    notifyDelegateDataUpdated("exercises");
                }


            }).fail(new FailCallback() {
                @Override
                public void onFail(final Object rejection) {
                    // clearLoading for this request happens in the always callback below.
                    setFailed(REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(final Promise.State promiseState, final Object o, final Object o2) {
                    clearLoading(REQUEST_EXERCISES);
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        // Processing
        private void processUserWorkoutBlockExercisesResponse(final List<UserWorkoutBlockExercise> workoutBlockExercises) {
            // Keeps only the first entry for each exercise id. Because the entries arrive newest
            // first, this is the most recent one: ids [5, 9, 5, 3] become [5, 9, 3].
            userWorkoutBlockExercises = new ArrayList<>();
            Map<Long, UserWorkoutBlockExercise> exerciseIds = new HashMap<>();
            for (UserWorkoutBlockExercise userWorkoutBlockExercise : workoutBlockExercises) {
                Long exerciseId = userWorkoutBlockExercise.getExerciseId();

                // Only process each exerciseId once
                if (exerciseIds.get(exerciseId) != null) {
                    continue;
                }

                // Add
                userWorkoutBlockExercises.add(userWorkoutBlockExercise);
                exerciseIds.put(exerciseId, userWorkoutBlockExercise);
            }

            // Get Exercises
            Collection<Long> exerciseIdCollection = Collections2.transform(userWorkoutBlockExercises, new Function<UserWorkoutBlockExercise, Long>() {
                @Override
                public Long apply(final UserWorkoutBlockExercise ube) {
                    return ube.getExerciseId();
                }
            });
            // The transformed collection is copied into a list before requestExercises walks it.
            requestExercises(new ArrayList<>(exerciseIdCollection));
        }

        private void processExercisesResponse(final List<Exercise> exercises) {
            // Builds an id-to-exercise lookup, then rebuilds the list in the order of the
            // deduplicated session entries.
            Map<Long, Exercise> idsToExercises = new HashMap<>();
            if (exercises != null) {
                for (Exercise exercise : exercises) {
                    idsToExercises.put(exercise.getExerciseId(), exercise);
                }
            }

            // Exercise Order = Session Order
            allExercises = new ArrayList<>();
            for (UserWorkoutBlockExercise ube : userWorkoutBlockExercises) {
                Exercise exercise = idsToExercises.get(ube.getExerciseId());
                allExercises.add(exercise);
            }
            // Resets the filter, which also builds the view model.
            setQuery("");

        }

        // View Model
        @Override
        protected void generateViewModelDebounced() {
            // Nothing is built before allExercises exists.
            if (!canShowData()) {
                return;
            }

            // Destroy & Update
            sections = new ArrayList<>();
            {
                final List<Map<String, Object>> rows = new ArrayList<>();
                for (final Exercise exercise : filteredExercises) {
                    rows.add(new HashMap<String, Object>() {
                        {
                            put("type", ExerciseGroupExerciseCellView.class);
                            put("exercise", exercise);
                            put("tap", new HashMap() {{
                                put("action", "view");
                                put("type", "exercise");
                                put("value", exercise.getExerciseId() + "");
                            }});
                            put("toggle", new HashMap() {{
                                put("action", "toggle");
                                put("type", "exercise");
                                put("value", exercise.getExerciseId() + "");
                            }});
                            // In browse mode no row is ever selected; in selection mode the flag
                            // mirrors the shared id list.
                            if (selectedExerciseIds == null) {
                                put("isBrowsing", true);
                                put("isSelected", false);
                            } else {
                                put("isBrowsing", false);
                                put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                            }
                        }
                    });
                }

                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});
            }

            // Update
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // True once processExercisesResponse has run, even if the list is empty.
            return allExercises != null;
        }

        // Selector Actions
        public void toggleExerciseWithId(final Long exerciseId) {
            // Chooses between deselect and select based on whether the shared id list already
            // holds the id.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            // Adds the id and patches the existing row's isSelected in place rather than
            // rebuilding the sections.
            selectedExerciseIds.add(exerciseId);

            // Overwrite Helper
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(final Exercise e) {
                    return (e.getExerciseId().intValue() == exerciseId.intValue());
                }
            });
            int index = filteredExercises.indexOf(exercise);
            // The base class maps the flat position in filteredExercises to a section and a row.
            int section = getSectionIndex(index);
            int row = getRowIndex(index);
            ((List<Map<String, Object>>) sections.get(section).get("rows")).get(row).put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // exerciseId is a Long, so remove(Object) drops that value rather than an index.
            selectedExerciseIds.remove(exerciseId);

            // Overwrite Helper
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(final Exercise e) {
                    return (e.getExerciseId().intValue() == exerciseId.intValue());
                }
            });
            // This locates the row the same way select does, then clears its isSelected flag.
            int index = filteredExercises.indexOf(exercise);
            int section = getSectionIndex(index);
            int row = getRowIndex(index);
            ((List<Map<String, Object>>) sections.get(section).get("rows")).get(row).put("isSelected", false);
        }
    }
}
