/*
 * Shows the exercises of one muscle group in a sticky-header list, filters them by search text
 * and, when a list of selected ids is passed in, lets the user toggle exercises and hand the
 * chosen ids back. onViewCreated creates the inner data source. That source fetches all exercises
 * and all muscle groups, keeps only this group's exercises and builds one section of row maps once
 * both responses have arrived. Row taps come back through selected(): "view" opens
 * ExerciseFragment, "toggle" flips selection and retitles the screen, and any other action is
 * forwarded to the fragment tagged delegateTagName. The Done item sends the ids through that same
 * forwarding path and then pops this fragment.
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
import com.jallafen.android.common.models.MuscleGroup;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseGroupFragment extends ContentFragment {

  private static final String TAG = "ExerciseGroupFragment";

  /**
   * Bound by PowerInflater from the inflated layout, so it is usable only from onViewCreated
   * onwards.
   */
  @PIView
  private StickyListHeadersListView listView;

  /**
   * Tag used to look up the fragment that receives every selection this screen does not handle
   * itself, including the final "add" of chosen exercises.
   */
  @PIArg
  private String delegateTagName;

  /**
   * Argument-bound id of the group to show; matched against exercise and group ids through
   * intValue().
   */
  @PIArg
  private Long muscleGroupId;

  /**
   * Null means browsing mode. Non-null means selection mode, and the same list object is handed to
   * the data source, so its toggles change this field, which the title and Done handler then read.
   */
  @PIArg
  private ArrayList<Long> selectedExerciseIds;

  /**
   * Loads exercises and groups, keeps the query filter and builds the section/row maps the list
   * renders; it is also the adapter held in the fragment's adapter field.
   */
  private class ExerciseGroupDataSource
    extends  ScreenDataSourceAdapter
    implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate  {

    // the asynchronous requests that need to be made of the data source
    private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;
    /**
     * Separate keys let both requests keep their own loading, loaded and failed flags at the same
     * time.
     */
    private static final int DATA_SOURCE_REQUEST_GROUPS = 2;

    // the unfiltered list of exercises
    private List<Exercise> allExercises;

    // the list of exercises filtered by the current query
    private List<Exercise> filteredExercises;

    // the muscle group for the set of exercises
    private MuscleGroup muscleGroup;

    // The set of ids for the currently selected exercises
    private List<Long> selectedExerciseIds;

    // the muscle group id to load
    private Long muscleGroupId;

    // the query
    private String query;

    /**
     * Stores the ids and schedules the first fetch instead of starting it inline.
     */
    public ExerciseGroupDataSource(
      Context context,
      ScreenDataSourceDelegate dataDelegate,
      SelectionDelegate selectionDelegate,
      Long muscleGroupId,
      List<Long> selectedExerciseIds
    ) {
      super(context, dataDelegate, selectionDelegate);
      this.muscleGroupId = muscleGroupId;
      this.selectedExerciseIds = selectedExerciseIds;

      Runnable requestData = new Runnable() {
        @Override
        public void run() {
          requestData();
        }
      };

      // The post runs on this thread's looper after the constructor returns, so initDataSource has
      // already set the adapter on the list before any request starts.
      new Handler().postDelayed(requestData, 10);
    }

    public MuscleGroup getMuscleGroup() {
      return muscleGroup;
    }

    /**
     * Null or empty query copies all exercises; otherwise keeps those whose name or other names
     * contain the query ignoring case, shortest trimmed name first. For example, "curl" puts
     * "Curl" (4) before "Hammer Curl" (11). Callers must ensure allExercises is loaded, as onQuery
     * does through canShowData.
     */
    public void setQuery(final String query) {
      this.query = query;

      if ( StringUtils.stringNullOrEmpty(query) ) {
        filteredExercises = new ArrayList<Exercise>(allExercises);
      } else {
        // Filter exercises on name and other names
        Collection<Exercise> filteredIterator = Collections2.filter(
          allExercises,
          new Predicate<Exercise>() {
            @Override
            public boolean apply(Exercise exercise) {
              if ( exercise.getName() != null ) {
                if ( exercise.getName().toLowerCase().contains(query.toLowerCase()) ) {
                  return true;
                }
              }
              if ( exercise.getOtherNames() != null ) {
                if ( exercise.getOtherNames().toLowerCase().contains(query.toLowerCase()) ) {
                  return true;
                }
              }
              return false;
            }
          });
        // Collections2.filter returns a live view; copying it into an ArrayList allows sorting and
        // index lookups later.
        filteredExercises = new ArrayList<Exercise>(filteredIterator);

        // Sort by length of name, shortest first
        Collections.sort(filteredExercises, new Comparator<Exercise>() {
          @Override
          public int compare(Exercise left, Exercise right) {
            String leftName = left.getName().trim();
            String rightName = right.getName().trim();
            Integer leftLength = new Integer(leftName.length());
            Integer rightLength = new Integer(rightName.length());
            return leftLength.compareTo(rightLength);
          }
        });

      }

      generateViewModel();
    }

    /**
     * Starts both fetches together; each one returns early if it is already in flight.
     */
    @Override
    public void requestData() {
      requestExercises();
      requestMuscleGroups();
    }

    private void requestExercises() {
      if ( isLoading(DATA_SOURCE_REQUEST_EXERCISES) ) {
        return;
      }

      // Flags are reset before the call, so a retry after a failure clears the old failed state.
      setLoading(DATA_SOURCE_REQUEST_EXERCISES);
      clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
      clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

      notifyDelegateRequestStarted("exercises");

      // The exercise endpoint is asked for everything; narrowing to this muscle group happens
      // locally in processExercisesResponse.
      @SuppressWarnings("serial")
      HashMap<String, Object> params = new HashMap<String, Object>(){{
        put("summary", "true");
        put("fetch_all", "true");
      }};

      Exercise.index(params, Api.HTTPCachePolicy.XOR)
        .done(new DoneCallback() {
          @Override
          public void onDone(Object data) {
            // Loading is cleared and loaded set before processing, so canShowData and the view
            // model see this request as finished.
            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
            setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            Api.ApiResponse response = (Api.ApiResponse)data;
            processExercisesResponse((List)response.getResult());
            notifyDelegateDataUpdated("exercises");
          }
        })
        .fail(new FailCallback() {
          @Override
          public void onFail(Object result) {
            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
            setFailed(DATA_SOURCE_REQUEST_EXERCISES);
          }
        })
        .always(new AlwaysCallback() {
           @Override
           public void onAlways(Promise.State state, Object resolved, Object rejected) {
             // Runs after either done or fail, so the delegate always gets a resolved call to
             // match the started call.
             notifyDelegateRequestResolved("exercises");
           }
        });
    }

    private void requestMuscleGroups() {
      if ( isLoading(DATA_SOURCE_REQUEST_GROUPS) ) {
        return;
      }

      setLoading(DATA_SOURCE_REQUEST_GROUPS);
      clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
      clearFailed(DATA_SOURCE_REQUEST_GROUPS);

      notifyDelegateRequestStarted("muscleGroups");

      MuscleGroup.index(null, Api.HTTPCachePolicy.XOR)
        .done(new DoneCallback() {
          @Override
          public void onDone(Object data) {
            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
            setLoaded(DATA_SOURCE_REQUEST_GROUPS);
            Api.ApiResponse response = (Api.ApiResponse)data;
            processMuscleGroupsResponse((List)response.getResult());
            notifyDelegateDataUpdated("muscleGroups");
          }
        })
        .fail(new FailCallback() {
          @Override
          public void onFail(Object result) {
            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
            setFailed(DATA_SOURCE_REQUEST_GROUPS);
          }
        })
        .always(new AlwaysCallback() {
           @Override
           public void onAlways(Promise.State state, Object resolved, Object rejected) {
             notifyDelegateRequestResolved("muscleGroups");
           }
        });
    }

    /**
     * Keeps only exercises whose primary group id matches muscleGroupId; ones with no group id are
     * dropped. It then resets the query so filteredExercises holds the full group before rows are
     * built.
     */
    private void processExercisesResponse(List<Exercise> exercises) {
      allExercises = new ArrayList<Exercise>(

        Collections2.filter(exercises, new Predicate<Exercise>() {
          @Override
          public boolean apply(Exercise exercise) {
            if ( exercise.getPrimaryMuscleGroupId() == null) {
              return false;
            }
            return exercise.getPrimaryMuscleGroupId().intValue() == muscleGroupId.intValue();
          }
        })
      );

      setQuery("");
      generateViewModel();
    }

    /**
     * Guava's Iterables.find throws NoSuchElementException when no group has the requested id, so
     * that id must be among the returned groups.
     */
    private void processMuscleGroupsResponse(List<MuscleGroup> muscleGroups) {
      muscleGroup = Iterables.find(muscleGroups, new Predicate<MuscleGroup>() {
        @Override
        public boolean apply(MuscleGroup group) {
          return group.getMuscleGroupId().intValue() == muscleGroupId.intValue();
        }
      });

      generateViewModel();
    }

    /**
     * Does nothing until both responses are in. It then rebuilds sections from scratch as a single
     * section headed by the group name, with one row per filtered exercise.
     */
    @Override
    protected void generateViewModelDebounced() {
      if ( !canShowData() ) {
        return;
      }

      sections = new ArrayList<Map<String, Object>>();

      final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

      for(final Exercise exercise : filteredExercises) {
        // a row
        @SuppressWarnings("serial")
        Map<String, Object> row = new HashMap<String, Object>(){{
          put("type", ExerciseGroupExerciseCellView.class);
          put("exercise", exercise);
          put("tap", new HashMap<String, Object>(){{
            put("action", "view");
            put("type", "exercise");
            // Ids are sent as strings; selected() parses them back with Long.parseLong.
            put("value", ""+exercise.getExerciseId());
          }});
          put("toggle", new HashMap<String, Object>(){{
            put("action", "toggle");
            put("type", "exercise");
            put("value", ""+exercise.getExerciseId());
          }});
          // A row shows a selection state only in selection mode; when browsing it is never marked
          // selected.
          if (selectedExerciseIds == null) {
            put("isBrowsing", true);
            put("isSelected", false);
          } else {
            put("isBrowsing", false);
            // List.contains compares with equals, so this is a Long-to-Long match.
            put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
          }
        }};

        rows.add(row);
      }

      // Create the model for the section
      @SuppressWarnings("serial")
      Map<String, Object> section = new HashMap<String, Object>(){{
        put("header", new HashMap<String, Object>(){{
          put("type", SectionHeaderView.class);
          put("text", muscleGroup.getName());
        }});
        put("rows", rows);
      }};

      sections.add(section);
      notifyDataSetChanged();
    }

    /**
     * filteredExercises is filled whenever allExercises is, through setQuery(""), so checking
     * allExercises covers both lists.
     */
    @Override
    public Boolean canShowData() {
      return ( allExercises != null && muscleGroup != null );
    }

    /**
     * Only valid in selection mode, because selectedExerciseIds is dereferenced without a null
     * check.
     */
    public void toggleExerciseWithId(final Long exerciseId) {
      if ( selectedExerciseIds.contains(exerciseId) ) {
        deselectExerciseWithId(exerciseId);
      } else {
        selectExerciseWithId(exerciseId);
      }
    }

    /**
     * Records the id, finds the exercise's position in the current filtered list and turns that
     * flat index into section and row indexes. It then flips isSelected on the existing row map in
     * place instead of rebuilding the model. Iterables.find throws if the exercise is not in the
     * filtered list.
     */
    public void selectExerciseWithId(final Long exerciseId) {
      selectedExerciseIds.add(exerciseId);

      // Determine the indexes and update the view model
      Exercise tappedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
        @Override
        public boolean apply(Exercise exercise) {
          return exercise.getExerciseId().intValue() == exerciseId.intValue();
        }
      });
      int tappedIndex = filteredExercises.indexOf(tappedExercise);
      int tappedSectionIndex = this.getSectionIndex(tappedIndex);
      int tappedRowIndex = this.getRowIndex(tappedIndex);
      Map<String, Object> selectedSection = sections.get(tappedSectionIndex);
      List<Map<String, Object>> selectedRows_ = (List<Map<String, Object>>)selectedSection.get("rows");
      Map<String, Object> selectedRow = selectedRows_.get(tappedRowIndex);
      selectedRow.put("isSelected", true);
    }

    public void deselectExerciseWithId(final Long exerciseId) {
      // Because exerciseId is a Long, this calls remove(Object), which drops the first equal id
      // instead of treating the value as a position.
      selectedExerciseIds.remove(exerciseId);

      // Determine the indexes and update the view model
      Exercise tappedExercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
        @Override
        public boolean apply(Exercise exercise) {
          return exercise.getExerciseId().intValue() == exerciseId.intValue();
        }
      });
      int tappedIndex = filteredExercises.indexOf(tappedExercise);
      int tappedSectionIndex = this.getSectionIndex(tappedIndex);
      int tappedRowIndex = this.getRowIndex(tappedIndex);
      Map<String, Object> selectedSection = sections.get(tappedSectionIndex);
      List<Map<String, Object>> selectedRows_ = (List<Map<String, Object>>)selectedSection.get("rows");
      Map<String, Object> selectedRow = selectedRows_.get(tappedRowIndex);
      selectedRow.put("isSelected", false);
    }

  }

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    setLoadArgs(true);
    super.onCreate(savedInstanceState);
    setShowSearch(true);
    mLayout = R.layout.fragment_exercises;
    mTitle = "";
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    String none = Settings.getInstance().getI18n().format("No %{exercise.other} Found");

    emptyTextView.setText(none);

    // When the view is recreated with an adapter that already has its data, that adapter is
    // reattached so nothing is fetched again.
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

    // Each time the screen resumes, a screenView event goes to the Tag Manager data layer and a
    // Crashlytics log line is written.
    TagManager tagManager = TagManager.getInstance(getContext());
    DataLayer dataLayer = tagManager.getDataLayer();
    dataLayer.pushEvent("screenView", DataLayer.mapOf(
      "screenName", "ExerciseGroupFragment"
    ));

    Crashlytics.log(TAG);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // No items are added while the navigation drawer is open.
    if ( getMainActivity().isDrawerOpen() ) {
      return;
    }

    // The Done action exists only in selection mode and is always shown in the bar with its text.
    if (selectedExerciseIds != null) {
      // In selection mode...
      MenuItem item = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
      item.setIcon(R.drawable.ic_white_check);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    // Connects clicks on the menu to the @PIMenuMethod handlers, such as onMenuItemClickDone for
    // R.id.done.
    PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
  }

  @Override
  protected void onQuery(String s) {
    super.onQuery(s);
    // Search text typed before both responses arrive is ignored here, and processExercisesResponse
    // later resets the query to empty anyway.
    if (adapter != null && adapter.canShowData()) {
      ((ExerciseGroupDataSource)adapter).setQuery(s);
    }
  }

  @Override
  protected void onSearchAction(boolean actionExpanded) {
    if ( !actionExpanded ) {
        supportInvalidateOptionsMenu();
    }
  }

  /**
   * With search open, Done only collapses the search. Otherwise it sends the ids comma-joined, so
   * [12, 40] becomes "12,40", through selected(), where "add" falls through to the delegate
   * fragment. It then leaves the screen.
   */
  @PIMenuMethod
  private void onMenuItemClickDone() {
    if (mSearchView != null && isSearchViewOpen) {
      search.collapseActionView();
      supportInvalidateOptionsMenu();
    } else {
      if ( selectedExerciseIds != null && selectedExerciseIds.size() > 0 ) {
        ArrayList<Long> list = new ArrayList<Long>(selectedExerciseIds);
        String value = StringUtils.join(list, ",");
        selected("add", "exercises", value);
      }
      // 1: pop back stack inclusive of this fragment's entry
      getFragmentManager().popBackStack(getTag(), 1);
    }
  }

  @Override
  protected void updateMainUi() {
    super.updateMainUi();

    // The navbar and search hint read the muscle group, so they wait until the adapter can show
    // data.
    if ( adapter == null || !adapter.canShowData() ) {
      return;
    }

    updateNavbarUi();
    updateSearchUi();
  }

  /**
   * Title is the count while anything is selected, for example "3 Selected", and otherwise the
   * group's common name.
   */
  private void updateNavbarUi() {
    if ( selectedExerciseIds != null && selectedExerciseIds.size() > 0 ) {
      mTitle = selectedExerciseIds.size() + " Selected";
    } else {
      mTitle = ((ExerciseGroupDataSource)adapter).getMuscleGroup().getCommonName();
    }
    // While search is open the menu is not rebuilt; onSearchAction rebuilds it when search
    // collapses.
    if ( !isSearchViewOpen ) {
      supportInvalidateOptionsMenu();
    }
  }

  private void updateSearchUi() {
    String muscleGroupName = ((ExerciseGroupDataSource)adapter).getMuscleGroup().getCommonName();
    // Hint text is built from a translated template holding the group's common name.
    mSearchHint = Settings.getInstance().getI18n().format("Search %s %{exercise.other}", muscleGroupName);
    supportInvalidateOptionsMenu();
  }

  /**
   * Routes the action maps built into each row, plus Done's "add", by their action and type
   * strings.
   */
  @Override
  public void selected(String action, String type, String value) {
    if ( action.equals("view") && type.equals("exercise") ) {
      Bundle bundleExerciseFragment = new Bundle();
      long exerciseId = Long.parseLong(value);
      bundleExerciseFragment.putLong("exerciseIdOrSlug", exerciseId);
      replaceFragment(ExerciseFragment.class, bundleExerciseFragment, true, getString(R.string.tag_exercise));

    } else if ( action.equals("toggle") && type.equals("exercise") ) {
      ((ExerciseGroupDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
      // Refreshes the title so the selected count follows each toggle.
      updateNavbarUi();

    } else  {
      // Forward other selections to the delegate fragment
      ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate)getFragmentManager()
        .findFragmentByTag(delegateTagName);
      if ( delegate != null  ) {
        delegate.selected(action, type, value);
      }
    }
  }

  /**
   * This fragment acts as both the data delegate and the selection delegate of the new source, so
   * row taps come back to selected().
   */
  protected void initDataSource() {
    adapter = new ExerciseGroupDataSource(
      listView.getContext(), this, this, muscleGroupId, selectedExerciseIds
    );
    listView.setAdapter(adapter);
  }

}
