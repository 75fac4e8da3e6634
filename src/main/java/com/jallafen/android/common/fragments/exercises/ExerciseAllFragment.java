/*
 * Shows every exercise in one sticky-header section that can be searched, either for browsing or,
 * when a list of selected IDs is passed in, for picking several exercises. The fragment creates an
 * ExerciseGroupDataSource that fetches all exercises shortly after it is built, keeps a filtered
 * copy for the current search, and turns that copy into a single section of row maps. Taps on a
 * row come back through selected: view opens the exercise screen, toggle flips selection in the
 * shared ID list and refreshes the title, and any other action goes to the fragment whose tag is
 * delegateTagName. In picking mode the Done item sends the chosen IDs to that delegate as an add
 * action and then pops this fragment off the back stack.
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
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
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
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseAllFragment extends ContentFragment {

    private static final String TAG = "ExerciseAllFragment";
    /**
     * Tag of the fragment that receives actions this screen does not handle itself, including the
     * final add.
     */
    @PIArg
    private String delegateTagName;
    /**
     * When non-null the screen is in picking mode; the data source gets this same list, so its
     * toggles change this field directly.
     */
    @PIArg
    private ArrayList<Long> selectedExerciseIds;
    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mLayout = R.layout.fragment_exercises;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(Settings.getInstance().getI18n().format("No %{exercise.other} Found"));

        // A data source that already holds exercises, for example when the view is rebuilt from
        // the back stack, is reattached instead of starting another fetch.
        if (adapter == null || (!adapter.canShowData())) {
            initDataSource();
        }
        else {
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret(); // always show the back arrow
        getMainActivity().hideBottomBar();

        TagManager manager = TagManager.getInstance(getContext());
        DataLayer dataLayer = manager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseAllFragment"));

        Crashlytics.log("ExerciseAllFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getMainActivity().isDrawerOpen()) return;

        // Done appears only in picking mode, when an ID list was passed in.
        if (selectedExerciseIds != null) {
            menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // Before the first load allExercises is null, and copying it in setQuery would throw, so
        // queries are ignored until data exists.
        if (adapter == null || (!adapter.canShowData())) return;
        ((ExerciseGroupDataSource) adapter).setQuery(query);
    }

    @Override
    protected void onSearchAction(boolean open) {
        if (!open) {
            supportInvalidateOptionsMenu();
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // With the search field open, Done only closes the search, so a second tap is needed to
        // finish.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        }
        else {
            if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
                // The add action matches neither the view nor the toggle branch in selected, so it
                // reaches the delegate with the IDs joined by commas.
                selected("add", "exercises", StringUtils.join(new ArrayList<Long>(selectedExerciseIds), ","));
            }

            // Popping inclusively by this fragment's tag also removes it from the back stack,
            // returning to the screen that opened it.
            getFragmentManager().popBackStack(this.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter == null || (!adapter.canShowData())) return;

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        // Update nav bar title
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // The count comes from the list the data source mutates, so after toggling three
            // exercises the title reads "3 Selected".
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = Settings.getInstance().getI18n().format("All %{exercise.other}");
        }

        // While the search field is open the menu is not rebuilt, which keeps the open search view
        // from being replaced.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateSearchUi() {
        // Update search hint
        mSearchHint = Settings.getInstance().getI18n().format("Search All %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            // Row values are built as the exercise ID in text form, so parsing them back as a long
            // gives the ID to open.
            args.putLong("exerciseIdOrSlug", Long.parseLong(value));

            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseGroupDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        } else {
            ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
            if (delegate != null) {
                delegate.selected(action, type, value);
            }
        }
    }

    protected void initDataSource() {
        adapter = new ExerciseGroupDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter(adapter);
    }

    /**
     * Keeps the full result, a filtered and sorted copy for the current query, and one row map per
     * filtered exercise. Row maps are built in filteredExercises order, and the select and
     * deselect methods depend on that order to find a row by its list index.
     */
    private class ExerciseGroupDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;
        private String query;
        /**
         * Same list object as the fragment's selectedExerciseIds, since the constructor stores the
         * reference it is given; null means browsing mode.
         */
        private List<Long> selectedExerciseIds;

        public ExerciseGroupDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, List<Long> addedExerciseIds) {
            super(context, delegate, selectionDelegate);
            selectedExerciseIds = addedExerciseIds;

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    ExerciseGroupDataSource.this.requestData();
                }
            };
            // The first request is posted 10 ms later on the constructing thread's looper rather
            // than made inside the constructor.
            new Handler().postDelayed(task, 10);
        }

        public void setQuery(final String query) {
            this.query = query;
            if (StringUtils.stringNullOrEmpty(query)) {
                // An empty or null query copies the whole list, so the filtered list can be
                // rebuilt or changed without touching allExercises.
                filteredExercises = new ArrayList<Exercise>(allExercises);
            }
            else {
                // Matching is a case-insensitive substring test on the name, then on the other
                // names. The filtered view is copied into an ArrayList so it can be sorted.
                filteredExercises = new ArrayList<Exercise>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise input) {
                        // Check exercise name
                        if (input.getName() != null && input.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        // Check exercise other names
                        if (input.getOtherNames() != null && input.getOtherNames().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        }

                        return false;
                    }
                }));
                // Shorter trimmed names come first, so for the query "press" an exercise named
                // "Press" (length 5) is listed before "Bench Press" (length 11). Collections.sort
                // is stable, so names of equal length keep the order they had in the filtered
                // list.
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise lhs, Exercise rhs) {
                        String lhsTitle = lhs.getName().trim();
                        String rhsTitle = rhs.getName().trim();
                        return new Integer(lhsTitle.length()).compareTo(new Integer(rhsTitle.length()));
                    }
                });
            }
            generateViewModel();
        }

        @Override
        public void requestData() {
            requestExercises();
        }

        private void requestExercises() {
            // A request already in flight is not repeated.
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            // Loaded and failed flags are reset before the call, so only the outcome of this
            // request is recorded.
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            Exercise.index(new HashMap<String, Object>() {{
                put("summary", "true");
                put("fetch_all", "true");
            }}, Api.HTTPCachePolicy.XOR).done(new DoneCallback() {
                @Override
                public void onDone(Object prom) {
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

                    Api.ApiResponse response = (Api.ApiResponse) prom;
                    @SuppressWarnings("unchecked")
                    final List<Exercise> exercises = (List<Exercise>) response.getResult();

                    // Storing the result and resetting the query to empty rebuilds the rows with
                    // every exercise.
                    processExercisesResponse(exercises);
                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object prom) {
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object o, Object o2) {
                    // Runs after success and after failure, so the delegate always gets a resolved
                    // notice for each started request.
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processExercisesResponse(List<Exercise> exercises) {
            allExercises = exercises;
            setQuery("");

            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Nothing is built until a response has set allExercises.
            if (!canShowData()) return;

            // Single section with all exercises
            sections = new ArrayList<Map<String, Object>>();
            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            // Section header
            // Rows for each exercise

            for (final Exercise exercise : filteredExercises) {
                rows.add(
                        new HashMap<String, Object>() {
                            {
                                put("type", ExerciseGroupExerciseCellView.class);
                                put("exercise", exercise);
                                put("tap", new HashMap() {
                                    {
                                        put("action", "view");
                                        put("type", "exercise");
                                        put("value", "" + exercise.getExerciseId());
                                    }
                                });
                                put("toggle", new HashMap() {
                                    {
                                        put("action", "toggle");
                                        put("type", "exercise");
                                        put("value", "" + exercise.getExerciseId());
                                    }
                                });

                                // Without an ID list the rows are drawn for browsing and never
                                // show as selected.
                                if (selectedExerciseIds == null) {
                                    put("isBrowsing", true);
                                    put("isSelected", false);
                                } else {
                                    put("isBrowsing", false);
                                    // Selection state is read from the shared list each time the
                                    // rows are rebuilt.
                                    put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                                }
                            }
                        }
                );
            }

            // Exactly one section is added, headed by the localized "All" title and holding every
            // row built above.
            sections.add(
                    new HashMap<String, Object>() {
                        {
                            put("header", new HashMap<String, Object>() {
                                {
                                    put("type", SectionHeaderView.class);
                                    put("text", Settings.getInstance().getI18n().format("All %{exercise.other}"));
                                }
                            });
                            put("rows", rows);
                        }
                    });
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            return (allExercises != null);
        }

        public void toggleExerciseWithId(Long exerciseId) {
            // Requires picking mode; with a null ID list the contains call throws
            // NullPointerException.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            }
            else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            selectedExerciseIds.add(exerciseId);

            // Guava's Iterables.find throws NoSuchElementException when the exercise is not among
            // the current filtered results.
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise input) {
                    return (input.getExerciseId().intValue() == exerciseId.intValue());
                }
            });

            // The position in filteredExercises is the position of the row, because rows are built
            // in that order; it is turned into a section and row pair.
            int index = filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            // Only the matching row map is changed, instead of rebuilding every row.
            List model = (List) sections.get(sectionIndex).get("rows");
            ((Map<String, Object>) model.get(rowIndex)).put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because exerciseId has the static type Long, this calls List.remove(Object) and
            // removes the ID by value, not the element at an index.
            selectedExerciseIds.remove(exerciseId);

            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise input) {
                    return (input.getExerciseId().intValue() == exerciseId.intValue());
                }
            });

            int index = filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(index);
            int rowIndex = getRowIndex(index);

            List model = (List) sections.get(sectionIndex).get("rows");
            ((Map<String, Object>) model.get(rowIndex)).put("isSelected", false);
        }
    }
}
