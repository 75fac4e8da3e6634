/*
 * Shows the user's favorite exercises in a sticky-header list with a search filter, and optionally
 * lets the user pick several of them. Data flows from the fragment's data source: it fetches the
 * exercise favorites, turns them into exercise ids, fetches each exercise, then builds one section
 * of row maps from the current filter. Taps on rows come back to selected(). There they open an
 * exercise, toggle its selection, or are passed on to the fragment whose tag is in
 * delegateTagName. When selectedExerciseIds is non-null the screen is in selection mode and gets a
 * Done item. That list object is shared with the data source, so toggles made there show up in the
 * fragment's title count.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Favorite;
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

public class ExerciseFavoritesFragment extends ContentFragment {
    private static final String TAG = "ExerciseFavoritesFragment";
    @PIView private StickyListHeadersListView listView;
    /**
     * Tag used with the fragment manager to find the fragment that receives actions this screen
     * does not handle itself, such as the final "add" on Done.
     */
    @PIArg private String delegateTagName;
    /**
     * Null means plain browsing; non-null turns on selection mode. The same list instance is
     * handed to the data source and changed in place by its toggles.
     */
    @PIArg private ArrayList<Long> selectedExerciseIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees it during its own onCreate.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);

        mLayout = R.layout.fragment_exercises;

        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(Settings.getInstance().getI18n().format("No Favorite %{exercise.other} Found"));

        // The adapter field outlives the view, so a recreated view reuses loaded data instead of
        // fetching it again.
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

        showBackCaret();

        getMainActivity().hideBottomBar();

        // Refreshes favorites on every resume. If the constructor's delayed request is still
        // running, requestFavorites returns early because of its isLoading guard.
        adapter.requestData();

        TagManager tagManager = TagManager.getInstance(getContext());
        tagManager.getDataLayer().pushEvent("screenView",
                DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With the drawer open no screen items are added, so Done stays hidden.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        // Done exists only in selection mode.
        if (selectedExerciseIds != null) {
            menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Hands the menu to PowerInflater, whose @PIMenuMethod marker sits on onMenuItemClickDone
        // below.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        // Queries typed before the first exercises response are ignored, because setQuery would
        // copy a still-null allExercises.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }
        ((ExerciseFavoritesDataSource) adapter).setQuery(query);
    }

    @Override
    protected void onSearchAction(boolean open) {
        if (!open) {
            // restore actionbar when search is closed
            supportInvalidateOptionsMenu();
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While search is open, the first Done tap only closes the search and returns; a second
        // tap commits.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
            return;
        }

        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // Goes through selected() with an action it does not handle itself, so it lands in the
            // delegate branch. For ids 12 and 7 the value would be "12,7".
            selected("add", "exercises", StringUtils.join(new ArrayList<Long>(selectedExerciseIds), ","));
        }

        // Pops back to and including this fragment's own back stack entry, so the screen closes
        // whether or not anything was sent.
        getFragmentManager().popBackStack(this.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Title and search hint are only set once there is data to show.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        // For three chosen ids the title becomes "3 Selected"; an empty or null list gives
        // "Favorites".
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            mTitle = "" + selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = "Favorites";
        }

        // Skipped while the search view is open; onSearchAction invalidates the menu once search
        // closes.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateSearchUi() {
        // The hint is built from a localized plural exercise label rather than fixed text.
        mSearchHint = Settings.getInstance().getI18n().format("Search Favorite %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void selected(String action, String type, String value) {
        // Row values are exercise ids written as decimal strings in generateViewModelDebounced,
        // which is why they are parsed with Long.parseLong here.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("exerciseIdOrSlug", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseFavoritesDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
            // The toggle changed the shared selectedExerciseIds list, so the title count is
            // rebuilt from it.
            updateNavbarUi();
        } else {
            // Any other action goes to the fragment found by tag. If no fragment has that tag, the
            // action is dropped.
            ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
            if (delegate != null) {
                delegate.selected(action, type, value);
            }
        }
    }

    protected void initDataSource() {
        // This fragment serves as both screen delegate and selection delegate, so row actions
        // return to selected() above.
        this.adapter = new ExerciseFavoritesDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(this.adapter);
    }

    // Data source

    private class ExerciseFavoritesDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the base class's per-request loading, loaded and failed flags, which keep the
         * two chained requests apart.
         */
        final private static int DATA_SOURCE_REQUEST_FAVORITES = 1;
        final private static int DATA_SOURCE_REQUEST_EXERCISES = 2;
        private String query;
        private List<Long> selectedExerciseIds;
        /**
         * Stays null until the first exercises response arrives; canShowData depends on this field
         * alone.
         */
        private List<Exercise> allExercises;
        /**
         * The list that rows are actually built from: either a copy of allExercises or its
         * filtered and sorted subset.
         */
        private List<Exercise> filteredExercises;

        public ExerciseFavoritesDataSource(Context context, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, delegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // request data after a short delay
            Runnable r = new Runnable() {
                public void run() {
                    requestData();
                }
            };
            // Handler() binds to the current thread's looper. The fetch therefore starts on a
            // later pass, after the constructor returns and initDataSource has attached the
            // adapter.
            new Handler().postDelayed(r, 10);
        }

        public void setQuery(final String query) {
            this.query = query;

            // With no query, all exercises are shown in the order they were fetched, unsorted.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = new ArrayList<Exercise>(allExercises);
            } else {
                // Keeps exercises whose name or other names contain the query, ignoring case.
                filteredExercises = new ArrayList<Exercise>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    public boolean apply(final Exercise exercise) {
                        if (exercise.getName() != null && (exercise.getName().toLowerCase().contains(query.toLowerCase())))
                            return true;
                        if (exercise.getOtherNames() != null && (exercise.getOtherNames().toLowerCase().contains(query.toLowerCase())))
                            return true;
                        return false;
                    }
                }));
                // Shorter names come first. For the query "press", "Leg Press" (9 characters)
                // sorts ahead of "Bench Press" (11). Sorting a copy leaves allExercises in fetch
                // order.
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(final Exercise lhs, final Exercise rhs) {
                        int left = new Integer(lhs.getName().trim().length());
                        int right = new Integer(rhs.getName().trim().length());
                        return new Integer(left).compareTo(right);
                    }
                });
            }

            this.generateViewModel();
        }

        @Override
        public void requestData() {
            requestFavorites();
        }

        private void requestFavorites() {
            // Drops a second request while one is in flight, for example onResume firing during
            // the constructor's delayed fetch.
            if (isLoading(DATA_SOURCE_REQUEST_FAVORITES)) {
                return;
            }

            this.setLoading(DATA_SOURCE_REQUEST_FAVORITES);
            this.clearLoaded(DATA_SOURCE_REQUEST_FAVORITES);
            this.clearFailed(DATA_SOURCE_REQUEST_FAVORITES);

            notifyDelegateRequestStarted("favorites");

            // Asks for every exercise favorite in one call with fetch_all, and prefers a fresh
            // response over a cached one.
            Favorite.index(new HashMap<String, Object>() {{
                put("type", "exercise");
                put("fetch_all", "true");
            }}, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
                @Override
                public void onDone(Object response) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setLoaded(DATA_SOURCE_REQUEST_FAVORITES);

                    // Starts the second stage: exercise ids are taken from these favorites and
                    // then fetched.
                    processFavoritesResponse((List<Favorite>) ((Api.ApiResponse) response).getResult());

                    notifyDelegateDataUpdated("favorites");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_FAVORITES);
                    setFailed(DATA_SOURCE_REQUEST_FAVORITES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    notifyDelegateRequestResolved("favorites");
                }
            });
        }

        private void requestExercises(List<Long> exerciseIds) {
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                return;
            }

            // With no favorites, allExercises is set to an empty list without any network call.
            // canShowData then turns true and the list shows as empty.
            if (exerciseIds.size() < 1) {
                processExercisesResponse(new ArrayList<Exercise>());
                return;
            }

            List<Promise> promises = new ArrayList<Promise>();

            for (Long exerciseId : exerciseIds) {
                // One request per favorite id, all started before any result comes back.
                promises.add(Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR));
            }

            this.setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            this.clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            this.clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

            notifyDelegateRequestStarted("exercises");

            // The done callback runs only after every exercise request has resolved; the fail
            // callback runs if any one of them is rejected. A single failure therefore leaves
            // allExercises unchanged.
            new DefaultDeferredManager().when(promises.toArray(new Promise[promises.size()])).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    List<Exercise> exercises = new ArrayList();
                    for (OneResult result : results) {
                        // Each result wraps an Api.ApiResponse, whose own result is the Exercise.
                        exercises.add((Exercise) ((Api.ApiResponse) result.getResult()).getResult());
                    }

                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

                    processExercisesResponse(exercises);

                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);

                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processFavoritesResponse(List<Favorite> favorites) {
            // Collections2.transform returns a lazy view; the ArrayList copy below materializes
            // the ids once.
            Collection<Long> exerciseIds = Collections2.transform(favorites, new Function<Favorite, Long>() {
                public Long apply(Favorite favorite) {
                    return favorite.getFavoriteableId();
                }
            });

            requestExercises(new ArrayList<Long>(exerciseIds));
        }

        private void processExercisesResponse(List<Exercise> response) {
            // Replaces the whole list on every reload. Resetting the query to empty rebuilds rows
            // from all exercises, which also drops any search text held by the data source.
            this.allExercises = response;

            setQuery("");
        }

        @Override
        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }

            // Rebuilds from scratch: one section holding one row per filtered exercise.
            this.sections = new ArrayList<Map<String, Object>>();

            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (final Exercise exercise : filteredExercises) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap<String, Object>() {{
                        put("action", "view");
                        put("type", "exercise");
                        // The id is stored as a string; selected() parses it back, so id 42
                        // becomes "42".
                        put("value", "" + exercise.getExerciseId());
                    }});
                    put("toggle", new HashMap<String, Object>() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});

                    // A null selection list means browse mode, where no row is marked as selected.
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

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            return (allExercises != null);
        }

        public void toggleExerciseWithId(final Long exerciseId) {
            // Relies on selectedExerciseIds being non-null, as it is in selection mode.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            selectedExerciseIds.add(exerciseId);

            // Finds the exercise among the visible rows only. Guava's Iterables.find throws
            // NoSuchElementException if the id is not among them.
            Exercise selectedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    // Compares as int values, so two different Long objects holding the same id
                    // still match.
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            // Turns the position in filteredExercises into section and row positions through the
            // base class helpers.
            int exerciseIndex = filteredExercises.indexOf(selectedExercise);
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);
            Map<String, Object> abstractRow = sections.get(sectionIndex);
            List<Map<String, Object>> abstractRows = (List<Map<String, Object>>) abstractRow.get("rows");
            Map<String, Object> exerciseRow = abstractRows.get(rowIndex);
            // Changes the existing row map in place instead of regenerating all rows.
            exerciseRow.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // The argument is a Long, so List.remove(Object) is chosen; the id is removed by
            // value, not used as an index.
            selectedExerciseIds.remove(exerciseId);

            Exercise selectedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            int exerciseIndex = filteredExercises.indexOf(selectedExercise);
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);
            Map<String, Object> abstractRow = sections.get(sectionIndex);
            List<Map<String, Object>> abstractRows = (List<Map<String, Object>>) abstractRow.get("rows");
            Map<String, Object> exerciseRow = abstractRows.get(rowIndex);
            exerciseRow.put("isSelected", false);
        }
    }
}
