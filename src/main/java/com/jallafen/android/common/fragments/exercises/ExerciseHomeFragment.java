/*
 * A home screen for browsing or picking exercises. It lists shortcut rows (favorites, recent, all)
 * followed by either the muscle groups or every exercise, and a search query replaces all of that
 * with matching exercises. The inner data source waits 300 ms, fetches the exercise list, then
 * fetches muscle groups, and builds list sections once both lists are present. Row taps come back
 * through selected(), which opens another fragment, toggles a selection, or passes the event to
 * the fragment tagged delegateTagName. In picking mode the fragment, its data source and any child
 * screens share one selectedExerciseIds list, and Done hands the ids to the delegate.
 */
package com.jallafen.android.common.fragments.exercises;

import android.app.FragmentManager;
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
import com.jallafen.android.common.models.MuscleGroup;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Screen fragment that owns the list view and the search and menu handling, and turns row events
 * into navigation; ExerciseHomeDataSource holds the data and builds the rows.
 */
public class ExerciseHomeFragment extends ContentFragment {
    private static final String TAG = "ExerciseHomeFragment";

    @PIView private StickyListHeadersListView listView;

    /**
     * browsing is read only after super.onCreate, which runs after setLoadArgs(true), so a value
     * passed as an argument can override this default of true.
     */
    @PIArg private Boolean browsing = true;
    /**
     * Tag of the fragment that gets unhandled selections, including the final "add" of picked
     * exercises; it is forwarded to every child list screen.
     */
    @PIArg private String delegateTagName;
    /**
     * Null while browsing, and the null check is what switches on picking mode everywhere: the
     * Done menu item, the title count, and each cell's isBrowsing and isSelected flags. When not
     * null, the data source mutates this same list in place, and it is put into each child
     * fragment's arguments.
     */
    private ArrayList<Long> selectedExerciseIds;

    /**
     * setLoadArgs(true) must come before super.onCreate so that browsing is filled in by the time
     * it is tested below.
     */
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        // update layout stuff
        setShowSearch(true);
        mLayout = R.layout.fragment_exercises;
        mTitle = "";

        // when not browsing, track the selected exercises to return
        if (!browsing) {
            // Picking mode starts with an empty list, so the title shows the plain exercises label
            // until the first toggle.
            selectedExerciseIds = new ArrayList<Long>();
        }
    }

    /**
     * A kept adapter that can already show data is reattached and the UI refreshed without
     * fetching again; otherwise a new data source is built, and it schedules its own requests.
     */
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // update view stuff now we are ready
        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

        // fill the list
        if (adapter == null || ! adapter.canShowData()) {
            initDataSource();
        } else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    /**
     * The back caret follows the inherited showBack flag, the bottom bar is hidden, and a
     * screenView event plus a log line record the visit each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        TagManager mTagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = mTagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseHomeFragment"));
        Crashlytics.log("ExerciseHomeFragment");
    }

    /**
     * Menu items are skipped while the drawer is open, and the Done item is added only in picking
     * mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // if drawer is open, we should not inflate our menu (activity handles it)
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // populate the menu
        if (selectedExerciseIds != null) {
            menu.add(0, R.id.done, 0, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        // Routes native menu clicks to the @PIMenuMethod methods on this fragment, such as
        // onMenuItemClickDone.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    /**
     * Queries that arrive before both lists are loaded are dropped. setQuery copies allExercises,
     * so it cannot run while that list is still null.
     */
    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        if (adapter == null || ! adapter.canShowData()) {
            return;
        }
        ((ExerciseHomeDataSource)adapter).setQuery(query);
    }

    /**
     * The menu is rebuilt only when search closes, so the Done item and title come back after
     * search had replaced them.
     */
    @Override
    protected void onSearchAction(boolean isNowOpen) {
        // refresh the menu once the search closes
        if (!isNowOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    // NOTE: called by powerinflater
    @PIMenuMethod
    private void onMenuItemClickDone() {
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
            return;
        }

        // pass any selected exercises up to the delegate, and then pop self
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0)  {
            selected("add", "exercises" , StringUtils.join(new ArrayList<>(selectedExerciseIds), ","));
        }
        getFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Navbar and search hint are refreshed only after both lists have loaded.
     */
    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if(adapter == null || !adapter.canShowData()) return;
        updateNavbarUi();
        updateSearchUi();
    }

    /**
     * The title shows the count while picking, for example three ids give "3 Selected", and
     * otherwise shows the localized plural exercise label. The menu is not rebuilt while search is
     * open, so the search layout stays.
     */
    private void updateNavbarUi() {
        if(selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = Settings.getInstance().getI18n().format("%{exercise.other}");
        }

        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the localized search hint and rebuilds the menu so the hint appears.
     */
    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    /**
     * Dispatches the action/type/value strings that rows carry in their tap and toggle maps.
     * Branches are checked in order, so the favorites and recent group values must be tested
     * before the generic group branch, which parses the value as a muscle group id. Favorites and
     * recent need a logged-in user and show the login dialog instead. Child list screens get the
     * delegate tag and the shared selection list, and they are pushed under this fragment's tag so
     * that Done can pop them together.
     */
    public void selected(String action, String type, String value) {
        // handle various selections
        if (action.equals("view") && type.equals("group") && value.equals("favorites")) {
            if (User.currentUser() == null) {
                showLoginDialog();
                return;
            }
            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseFavoritesFragment.class, args, true, getTag());
        } else if (action.equals("view") && type.equals("group") && value.equals("recent")) {
            if (User.currentUser() == null) {
                showLoginDialog();
                return;
            }
            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseRecentFragment.class, args, true, getTag());
        } else if (action.equals("view") && type.equals("group")) {
            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            args.putLong("muscleGroupId", Long.valueOf(value));
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseGroupFragment.class, args, true, getTag());
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseHomeDataSource)adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        } else if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("exerciseIdOrSlug", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("view") && type.equals("exercises")) {
            Bundle args = new Bundle();
            args.putString("delegateTagName", delegateTagName);
            args.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseAllFragment.class, args, true, getTag());
        } else {
            // bubble up to the delegate
            ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate)getFragmentManager().findFragmentByTag(delegateTagName);
            if (delegate != null) {
                delegate.selected(action, type, value);
            }
        }
    }

    /**
     * The fragment is passed as both the screen delegate and the selection delegate, so load
     * notices and row events come back here. The shared selection list is passed in by reference.
     */
    protected void initDataSource() {
        adapter = new ExerciseHomeDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    /**
     * Holds the fetched exercises and muscle groups and the current query, and builds the section
     * and row maps that the inherited adapter renders. Each row map names a cell view class and
     * carries the event maps that selected() decodes.
     */
    private class ExerciseHomeDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the inherited loading, loaded and failed flags, one per remote request, so the
         * two fetches are tracked separately.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;
        private static final int DATA_SOURCE_REQUEST_GROUPS = 2;

        /**
         * The same list object the fragment holds; null while browsing.
         */
        private List<Long> selectedExerciseIds;
        /**
         * Server order of the full list; set only by processExercisesResponse.
         */
        private List<Exercise> allExercises;
        /**
         * Only the groups that are the primary group of some exercise, sorted by common name; it
         * stays null until the second request succeeds.
         */
        private List<MuscleGroup> muscleGroups;
        /**
         * The list the search rows are built from, and the list that selection lookups search in.
         */
        private List<Exercise> filteredExercises;
        private String query;

        /**
         * A no-argument Handler posts to the looper of the constructing thread, so requestData
         * runs there about 300 ms after the adapter is created.
         */
        public ExerciseHomeDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, delegate, selectionDelegate);
            this.selectedExerciseIds = selectedExerciseIds;

            // request the data after a short delay
            Runnable requestDataRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            new Handler().postDelayed(requestDataRunnable, 300);
        }

        /**
         * An empty or null query copies all exercises in server order. Otherwise the match is a
         * case-insensitive substring test on the name or the other-names text, and results are
         * ordered by trimmed name length. For example, "press" gives "Leg Press" (9 characters)
         * before "Bench Press" (11). Either way the view model is rebuilt.
         */
        public void setQuery(final String query) {
            this.query = query;
            if (StringUtils.stringNullOrEmpty(query)) {
                this.filteredExercises = new ArrayList<Exercise>(this.allExercises);
            } else {
                this.filteredExercises = new ArrayList<Exercise>(Collections2.filter(this.allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise e) {
                        if (e.getName() != null && e.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }
                        if (e.getOtherNames() != null && e.getOtherNames().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }
                        return false;
                    }
                }));

                // sort by length of name, shortest first
                Collections.sort(this.filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise lhs, Exercise rhs) {
                        String name1 = lhs.getName().trim();
                        String name2 = rhs.getName().trim();
                        return new Integer(name1.length()).compareTo(new Integer(name2.length()));
                    }
                });
            }
            // Rebuilding here is what makes search results appear as the user types.
            this.generateViewModel();
        }

        @Override
        public void requestData() {
            requestExercises();
        }

        /**
         * Skips the request if one is already in flight. Otherwise it resets the loaded and failed
         * flags, fetches every exercise in summary form, and on success stores them, which starts
         * the muscle group fetch. The resolved notice is sent on both success and failure.
         */
        private void requestExercises() {
            // guard against too many requests in progress
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            // Both flags are sent as the string "true"; fetch_all requests the whole list rather
            // than one page.
            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("summary", "true");
                put("fetch_all", "true");
            }};
            Exercise.index(params, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

                            Api.ApiResponse response = (Api.ApiResponse)o;
                            processExercisesResponse((List)response.getResult());
                            notifyDelegateDataUpdated("exercises");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object o, Object o2) {
                            notifyDelegateRequestResolved("exercises");
                        }
                    });
        }

        /**
         * Called only from processExercisesResponse, so groups are always fetched after the
         * exercises they are filtered against. It uses the same in-flight guard and flag handling
         * as the exercise request.
         */
        private void requestMuscleGroups() {
            // guard against too many requests in progress
            if (isLoading(DATA_SOURCE_REQUEST_GROUPS)) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_GROUPS);
            clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
            clearFailed(DATA_SOURCE_REQUEST_GROUPS);
            notifyDelegateRequestStarted("muscleGroups");

            MuscleGroup.index(null, Api.HTTPCachePolicy.XOR)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            setLoaded(DATA_SOURCE_REQUEST_GROUPS);
                            Api.ApiResponse response = (Api.ApiResponse)o;
                            processMuscleGroupsResponse((List)response.getResult());
                            notifyDelegateDataUpdated("muscleGroups");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            setFailed(DATA_SOURCE_REQUEST_GROUPS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object o, Object o2) {
                            notifyDelegateRequestResolved("muscleGroups");
                        }
                    });
        }

        /**
         * Resets the filter to the full list. On the first load muscleGroups is still null, so the
         * rebuild inside setQuery shows nothing until the group request completes.
         */
        private void processExercisesResponse(List<Exercise> exercises) {
            this.allExercises = exercises;
            this.setQuery("");

            // now that we have the exercises, fetch muscle group names
            requestMuscleGroups();
        }

        /**
         * Keeps only groups that at least one exercise names as its primary group. For example,
         * exercises with primary ids 3, 3 and 7 against groups 3, 5 and 7 keep 3 and 7. Ids with
         * no matching group are dropped. The kept groups are sorted by common name.
         */
        private void processMuscleGroupsResponse(List<MuscleGroup> muscleGroups) {
            HashMap<Long, MuscleGroup> muscleGroupsById = new HashMap<Long, MuscleGroup>();
            for (MuscleGroup muscleGroup : muscleGroups) {
                muscleGroupsById.put(muscleGroup.getMuscleGroupId(), muscleGroup);
            }

            // determine all the primary muscle groups
            List<Long> musclegroupIds = new ArrayList<Long>();
            for (Exercise exercise : allExercises) {
                musclegroupIds.add(exercise.getPrimaryMuscleGroupId());
            }

            // unique primary muscle groups
            Set<Long> uniqueMusclegroupIds = new HashSet<Long>(musclegroupIds);
            List<MuscleGroup> uniqueMuscleGroups = new ArrayList<MuscleGroup>();
            for (Long muscleGroupId : uniqueMusclegroupIds) {
                MuscleGroup muscleGroup = muscleGroupsById.get(muscleGroupId);
                if (muscleGroup != null) {
                    uniqueMuscleGroups.add(muscleGroup);
                }
            }

            // sort by common name
            Collections.sort(uniqueMuscleGroups, new Comparator<MuscleGroup>() {
                @Override
                public int compare(MuscleGroup muscleGroup1, MuscleGroup muscleGroup2) {
                    return muscleGroup1.getCommonName().compareTo(muscleGroup2.getCommonName());
                }
            });
            this.muscleGroups = uniqueMuscleGroups;

            // now that we have the muscle groups, we can show data
            this.generateViewModel();
        }

        /**
         * Nothing is built until both lists exist. A non-empty query shows search results. An
         * empty query shows the shortcuts plus muscle groups, or the shortcuts plus all exercises
         * when no group survived the filter.
         */
        @Override
        protected void generateViewModelDebounced() {
            // do not attempt to process if we do not have muscle groups or exercises yet
            if (!canShowData()) {
                return;
            }

            // if searching for an exercise, show the search results, else show the muscle groups (or all exercises when there are none)
            if (StringUtils.stringNotNullOrEmpty(this.query)) {
                generateViewModelExerciseSearch();
            } else if(this.muscleGroups.size() < 1) {
                generateViewModelExercises();
            } else {
                generateViewModelMuscleGroups();
            }

            this.notifyDataSetChanged();
        }

        /**
         * One section with no header, holding a row for each filtered exercise in its sorted
         * order. setRowSelected relies on this order.
         */
        private void generateViewModelExerciseSearch() {
            sections = new ArrayList<Map<String, Object>>();

            // add an exercise cell for each exercise that matched the query
            List rows = new ArrayList();
            // Each row carries two events: tap opens the exercise and toggle flips its selection,
            // both using the id as a string.
            for (final Exercise exercise : this.filteredExercises) {
                rows.add(new HashMap<String, Object>() {{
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

                    // is exercise selectable?
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
        }

        /**
         * Section 0 has the three shortcut rows and section 1 lists every exercise, so
         * setRowSelected uses a fixed section index of 1 for this layout.
         */
        private void generateViewModelExercises() {
            sections = new ArrayList<Map<String, Object>>();

            // add section with a group cells for:
            // favorites
            // recent
            // all exercises
            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        put("tap", new HashMap() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "favorites");
                        }});
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        put("tap", new HashMap() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "recent");
                        }});
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.all_exercises));
                        put("tap", new HashMap() {{
                            put("action", "view");
                            put("type", "exercises");
                            put("value", "");
                        }});
                    }});
                }});
            }});

            // add a section for all exercises
            List rows = new ArrayList();
            for (final Exercise exercise : allExercises) {
                rows.add(new HashMap<String, Object>() {{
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

                    // is exercise selectable?
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                }});
                put("rows", rows);
            }});
        }

        /**
         * Section 0 has the same three shortcuts, with a localized "All" label, and section 1 has
         * one row per muscle group.
         */
        private void generateViewModelMuscleGroups() {
            sections = new ArrayList<Map<String, Object>>();

            // add section with a group cells for:
            // favorites
            // recent
            // all exercises
            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        put("tap", new HashMap() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "favorites");
                        }});
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        put("tap", new HashMap() {{
                            put("action", "view");
                            put("type", "group");
                            put("value", "recent");
                        }});
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                        put("tap", new HashMap() {{
                            put("action", "view");
                            put("type", "exercises");
                            put("value", "");
                        }});
                    }});
                }});
            }});

            // add a section for 'all muscle groups' with a group cell for each
            List rows = new ArrayList();
            for (final MuscleGroup muscleGroup : muscleGroups) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupCellView.class);
                    put("text", muscleGroup.getCommonName());
                    put("tap", new HashMap() {{
                        put("action", "view");
                        put("type", "group");
                        put("value", muscleGroup.getMuscleGroupId() + "");
                    }});
                }});
            }
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", getString(R.string.all_muscle_groups));
                }});
                put("rows", rows);
            }});
        }

        /**
         * True once both lists have been set, even if they are empty; the fragment guards its UI
         * and search handling on this.
         */
        @Override
        public Boolean canShowData() {
            return this.allExercises != null && this.muscleGroups != null;
        }

        /**
         * Used only in picking mode, where the list is not null. Membership decides whether the id
         * is added or removed.
         */
        public void toggleExerciseWithId(final Long exerciseId) {
            if (this.selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        /**
         * Adds the id, then finds the matching exercise by comparing int values of the ids and
         * marks its row as selected in place. The sections are not rebuilt.
         */
        public void selectExerciseWithId(final Long exerciseId) {
            // add the id to collection
            this.selectedExerciseIds.add(exerciseId);

            // update view model
            Exercise exercise = Iterables.find(this.filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise e) {
                    return e.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            setRowSelected(exercise, true);
        }

        /**
         * Removes the id by object value and clears the matching row's flag in the same way as
         * selectExerciseWithId.
         */
        public void deselectExerciseWithId(final Long exerciseId) {
            // remove the id from collection
            this.selectedExerciseIds.remove(exerciseId);

            // update view model
            Exercise exercise = Iterables.find(this.filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise e) {
                    return e.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            setRowSelected(exercise, false);
        }

        /**
         * The row position is derived from the exercise's position in filteredExercises;
         * getSectionIndex and getRowIndex map that flat index onto the current sections, so the
         * rows must be in the same order as filteredExercises. Listed under the shortcut rows
         * (no query, no muscle groups), the exercises fill the second section in that order.
         */
        private void setRowSelected(Exercise exercise, boolean selected) {
            int exerciseIndex = this.filteredExercises.indexOf(exercise);
            // For example, with no query and no muscle groups, the exercise at index 5 is found at
            // section 1, row 5, below the three shortcut rows in section 0. Otherwise the
            // inherited index mapping is used.
            boolean listedUnderShortcuts = StringUtils.stringNullOrEmpty(this.query) && this.muscleGroups.size() < 1;
            int sectionIndex = listedUnderShortcuts ? 1 : this.getSectionIndex(exerciseIndex);
            int rowIndex = listedUnderShortcuts ? exerciseIndex : this.getRowIndex(exerciseIndex);
            List rows = (List)this.sections.get(sectionIndex).get("rows");
            ((Map)rows.get(rowIndex)).put("isSelected", selected);
        }
    }
}
