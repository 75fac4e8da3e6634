/*
 * Lets the user edit a workout form as a drag-sortable list, where each block is a section and
 * each exercise is a row, under a header cell that holds the workout name. The adapter loads an
 * Exercise for every exercise id in the form before it shows data. It then rebuilds its row maps
 * whenever the form's blocks change. Row toggles, block taps and drops are sent as string events
 * from the adapter to the fragment's selected() and back to the adapter. The fragment and its
 * adapter share one form object, so moves, new blocks and replaced blocks all change the form that
 * Done hands to the fragment tagged tag_log_workout.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.log.LogWorkoutEditExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutEditNameCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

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
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LogWorkoutEditFragment extends ContentFragment implements LogWorkoutBlockEditFragment.EditBlockDelegate {
    /**
     * Serves as the log tag, as the screen name pushed to Tag Manager and as the Crashlytics
     * breadcrumb.
     */
    private final static String TAG = "LogWorkoutEditFragment";

    /**
     * Implemented by the fragment registered under tag_log_workout, which receives the edited form
     * when Done is tapped.
     */
    public interface EditWorkoutDelegate {
        void workoutDidChange(UserWorkoutFormObject userWorkoutForm);
    }

    @PIView
    private DragSortListView listView;
    @PIView
    private LogWorkoutEditNameCellView nameCellView;
    /**
     * Loaded from the fragment arguments because setLoadArgs(true) is set before super.onCreate.
     * It must be present, since onCreate calls clone() on it straight afterwards and keeps the
     * result in its place.
     */
    @PIArg
    private UserWorkoutFormObject workoutForm;
    @PIView
    private ImageButton createButtonView;
    @PIView
    private ImageButton editButtonView;

    /**
     * The drawer is locked here and unlocked in onDestroy, so it stays locked for the fragment's
     * whole lifetime.
     */
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        getMainActivity().getDrawerLayoutModule().setLocked(true);
        mLayout = R.layout.fragment_log_workout_edit_workout;
        mTitle = getString(R.string.edit_workout);

        // initialize workout state
        workoutForm = workoutForm.clone();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("No exercises found");

        // add name text field to list header
        nameCellView = new LogWorkoutEditNameCellView(getContext(), this);
        // The local alias refers to the cell that was just stored in the field, so the header is
        // also what onMenuItemClickDone reads the name from.
        LogWorkoutEditNameCellView nameCellView = this.nameCellView;
        nameCellView.setName(workoutForm.getName());
        // The name cell becomes list position 0 and is not a DragSortItemView, so the refresh loop
        // in setSelectedBlockIndex skips it.
        listView.addHeaderView(nameCellView);

        // configure data source
        if (adapter == null || !adapter.canShowData()) {
            // A new adapter is built when none exists or the existing one is still loading, and
            // the new one starts its own exercise request.
            initDataSource();
        }
        else {
            // When the view is recreated but this fragment instance still holds a ready adapter,
            // that adapter is reattached to the new list and the toolbar is refreshed without
            // fetching again.
            listView.setAdapter(adapter);
            updateMainUi();
        }
    }

    /**
     * Pushes a screenView event and a Crashlytics log on every resume, not only on the first
     * display.
     */
    public void onResume() {
        super.onResume();
        showBackCaret();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();

        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    /**
     * Unlocks the drawer before the base class tears down, which undoes the lock taken in
     * onCreate.
     */
    public void onDestroy() {
        getMainActivity().getDrawerLayoutModule().setLocked(false);
        super.onDestroy();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No Done action is added while the drawer is open.
        if (getMainActivity().isDrawerOpen()) {
            return;
        }

        MenuItem action;
        action = menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done));
        action.setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Registers the menu with PowerInflater for click handling of the Done item, whose id is
        // R.id.done.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }


    ///////////////////////////////////////////////////////////// PIView Hooks

    @PIMethod
    private void setupListView(DragSortListView listView) {
        // Only touches that start on the view with id dragButtonView inside a row begin a drag, so
        // taps elsewhere in the row still reach the cell.
        DragSortController controller = listView.getDragSortController();
        controller.setDragHandleId(R.id.dragButtonView);
    }

    @PIMethod
    private void setupCreateButtonView(ImageButton imageButton) {
        // Tints the button icon white; SRC_ATOP keeps the icon's alpha shape and replaces its
        // colour.
        imageButton.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }


    ///////////////////////////////////////////////////////////// PIMethod Callbacks

    @PIMethod
    private void onMenuItemClickDone(MenuItem item) {
        // Copies the header's current text into the form first, because the name is only kept in
        // the cell until now.
        workoutForm.setName(nameCellView.getName());

        try {
            // A fragment found under the tag that does not implement EditWorkoutDelegate throws
            // ClassCastException, which is only logged, and no workout is delivered.
            EditWorkoutDelegate fragment = (EditWorkoutDelegate)getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout));
            fragment.workoutDidChange(workoutForm);
        }
        catch (ClassCastException e) {
            Log.e(TAG, "" + e.getMessage());
            Log.e(TAG, "" + Log.getStackTraceString(e));
        }
    }

    @PIMethod
    private void onClickEditButtonView() {
        // updateToolbarStateUi enables this button only while selectedBlockIndex is 0 or more, so
        // the index points at an existing block.
        Integer blockIndex = getAdapter().selectedBlockIndex;
        UserWorkoutBlockForm blockForm = getAdapter().workoutForm.getBlocks().get(blockIndex);

        Bundle args = new Bundle();
        args.putSerializable("blockIndex", blockIndex);
        args.putSerializable("blockForm", blockForm);
        // The block edit fragment reports back through blockDidChange with this same index.
        replaceFragment(LogWorkoutBlockEditFragment.class, args, true, getString(R.string.tag_log_workout_block_edit));
    }

    @PIMethod
    private void onClickCreateButtonView() {
        // Copies the selection into a list because createBlock sorts its argument in place.
        ArrayList<String> selection = new ArrayList<String>(getAdapter().rowSelection);
        getAdapter().createBlock(selection);
    }


    ///////////////////////////////////////////////////////////// UI Updates

    protected void updateMainUi() {
        super.updateMainUi();
        // Skips the toolbar while the adapter is missing or loading, because updateToolbarStateUi
        // reads adapter state.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateToolbarStateUi();
    }

    /**
     * A selected block takes priority over a row selection. For example, with block 1 selected and
     * two rows toggled, only edit is enabled; with no block selected and any rows toggled, only
     * create is enabled; otherwise both buttons are disabled.
     */
    protected void updateToolbarStateUi() {
        Integer selectedBlockIndex = getAdapter().selectedBlockIndex;

        // only show one or the other button
        if (selectedBlockIndex != null && selectedBlockIndex >= 0) {
            setButtonEnabled(true, editButtonView);
            setButtonEnabled(false, createButtonView);
        }
        else if (getAdapter().rowSelection.size() > 0) {
            setButtonEnabled(false, editButtonView);
            setButtonEnabled(true, createButtonView);
        }
        else {
            setButtonEnabled(false, editButtonView);
            setButtonEnabled(false, createButtonView);
        }
    }


    ///////////////////////////////////////////////////////////// ScreenDataSourceAdapter.SelectionDelegate Callbacks

    public void selected(String action, String type, String value) {
        if (action.equals("changed") && type.equals("selection")) {
            updateToolbarStateUi();
            return;
        }

        if (action.equals("move") && type.equals("exercise")) {
            // The value comes from the adapter's drop() as "old:new", for example "4:2", and goes
            // back into the adapter's moveExercise as flat list positions.
            String[] values = value.split(":");
            Integer oldPosition = Integer.parseInt(values[0]);
            Integer newPosition = Integer.parseInt(values[1]);
            getAdapter().moveExercise(oldPosition, newPosition);
            return;
        }

        super.selected(action, type, value);
    }


    ///////////////////////////////////////////////////////////// LogWorkoutBlockEditFragment.EditBlockDelegate Callbacks

    public void blockDidChange(Integer blockIndex, UserWorkoutBlockForm blockForm) {
        // replaceBlock ignores an index past the last block, but the form is still saved below in
        // that case.
        getAdapter().replaceBlock(blockIndex, blockForm);
        // Leaves the block edit screen before the list UI is refreshed.
        getMainActivity().onBackPressed();
        updateMainUi();

        saveUserWorkoutForm(getAdapter().workoutForm);
    }


    ///////////////////////////////////////////////////////////// Adapter

    protected void initDataSource() {
        // This fragment serves both as the screen delegate and as the selection delegate. Passing
        // the fragment's own workoutForm is what makes the adapter's edits visible to
        // onMenuItemClickDone.
        adapter = new LogWorkoutEditWorkoutDataSource(listView.getContext(), this, this, workoutForm);
        listView.setAdapter(adapter);
    }

    private LogWorkoutEditWorkoutDataSource getAdapter() {
        return ((LogWorkoutEditFragment.LogWorkoutEditWorkoutDataSource)adapter);
    }

    /**
     * Each block of the form maps to a section and each of its exercises to a row. A row is
     * identified by the key "blockIndex:exerciseIndex", which stays valid only until the blocks
     * are rearranged.
     */
    private class LogWorkoutEditWorkoutDataSource extends ScreenDataSourceAdapter implements
            StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate, DragSortListView.DropListener {
        /**
         * Key for the base class's loading, loaded and failed flags for the exercise fetch.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;

        private UserWorkoutFormObject workoutForm;
        /**
         * Maps exercise id to its fetched Exercise. Rows whose id has no entry get a null exercise
         * in their row data.
         */
        private Map<Long, Exercise> exercises;

        /**
         * Holds the keys of the rows toggled on. It is replaced with an empty set after a move or
         * when a block becomes selected.
         */
        private Set<String> rowSelection = new HashSet<String>();
        /**
         * Holds -1 when no block is selected; any other value is the index of the selected block.
         */
        private Integer selectedBlockIndex = -1;

        public LogWorkoutEditWorkoutDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, UserWorkoutFormObject workoutForm) {
            super(context, delegate, selectionDelegate);

            this.workoutForm = workoutForm;
            this.exercises = new HashMap<Long, Exercise>();

            // request exercises after a short delay
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    requestExercises();
                }
            };

            // Handler() binds to the calling thread's Looper. The posted task therefore runs after
            // this constructor returns and after initDataSource has called setAdapter, so the
            // request's notifications reach an attached adapter.
            Handler handler = new Handler();
            handler.postDelayed(task, 10);
        }

        public Map<Long, Exercise> getExercises() {
            return exercises;
        }

        ///////////////////////////////////////////////////////////// Data

        private void requestExercises() {
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                return;
            }

            List<Promise> promises = new ArrayList<Promise>();
            for (Long exerciseId : workoutForm.allExerciseIds()) {
                Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR);
                promises.add(promise);
            }

            // With no exercises there is nothing to wait for, so the request is marked loaded and
            // the view model is built at once, without sending the request started or resolved
            // notifications.
            if (promises.isEmpty()) {
                clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
                setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                processExercisesResponse(new ArrayList<Exercise>());
                notifyDelegateDataUpdated("exercises");
                return;
            }

            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
            notifyDelegateRequestStarted("exercises");

            Promise[] array = promises.toArray(new Promise[promises.size()]);
            DefaultDeferredManager manager = new DefaultDeferredManager();
            // The jdeferred manager resolves when all promises are done and fails when any one of
            // them is rejected. Only the done path builds the view model.
            manager.when(array).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    List<Exercise> array = new ArrayList<Exercise>();
                    for (OneResult result : results) {
                        Api.ApiResponse<Exercise> response = (Api.ApiResponse<Exercise>)result.getResult();
                        array.add(response.getResult());
                    }

                    // Loading is cleared here, ahead of the always callback, because canShowData
                    // returns false while loading and would otherwise make the view model rebuild
                    // do nothing.
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                    processExercisesResponse(array);
                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    // On failure only the failed flag is set; exercises and sections keep their
                    // previous values.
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

        private void processExercisesResponse(List<Exercise> items) {
            // Starts from a fresh map, so stale entries from an earlier fetch are dropped.
            // Duplicate ids end up as a single entry.
            exercises = new HashMap<Long, Exercise>();

            if (items != null) {
                for (Exercise exercise : items) {
                    exercises.put(exercise.getExerciseId(), exercise);
                }
            }
            generateViewModel();
        }

        ///////////////////////////////////////////////////////////// View Model

        protected void generateViewModelDebounced() {
            if (!canShowData()) {
                return;
            }

            sections = new ArrayList<Map<String, Object>>();
            for (int blockIndex = 0; blockIndex < workoutForm.getBlocks().size(); blockIndex++) {
                final UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);

                final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

                sections.add(new HashMap<String, Object>() {{
                    put("rows", rows);
                }});

                for (int exerciseIndex = 0; exerciseIndex < blockForm.getExercises().size(); exerciseIndex++) {
                    final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);
                    final Exercise exercise = exercises.get(exerciseForm.getExerciseId());

                    final Integer blockIndexFinal = blockIndex;
                    // For example, block 1 exercise 2 gives the toggle value "1:2" and the tap
                    // value "1". selected() expects the toggle value to come back with a third
                    // part, ":true" or ":false".
                    final String type = blockIndex + ":" + exerciseIndex;

                    Map<String, Object> rowData = new HashMap<String, Object>() {{
                        put("type", LogWorkoutEditExerciseCellView.class);
                        put("selectedBlockIndex", selectedBlockIndex);
                        put("blockIndex", blockIndexFinal);
                        put("blockForm", blockForm);
                        put("exerciseForm", exerciseForm);
                        put("exercise", exercise);
                        put("workoutHasSpecialBlocks", workoutForm.getHasSpecialBlocks());
                        put("tap", new HashMap<String, Object>() {{
                            put("action", "selected");
                            put("type", "block");
                            put("value", "" + String.valueOf(blockIndexFinal));
                        }});
                        put("toggle", new HashMap<String, Object>() {{
                            put("action", "toggled");
                            put("type", "radio");
                            put("value", type);
                        }});
                    }};
                    rows.add(rowData);
                }
            }

            // Uses the current selectedBlockIndex, but every rebuilt row map lacks a "selected"
            // entry.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            return (workoutForm != null && !isLoading());
        }

        ///////////////////////////////////////////////////////////// SelectionDelegate

        public void selected(String action, String type, String value) {
            // Tapping the block that is already selected clears the selection. For example, with
            // block 2 selected, tapping 2 sets -1 and tapping 0 sets 0.
            if (action.equals("selected") && type.equals("block")) {
                // mutually exclusive selection of block
                Integer blockIndex = Integer.valueOf(value);
                if (selectedBlockIndex.intValue() == blockIndex.intValue()) {
                    setSelectedBlockIndex(-1);
                }
                else {
                    setSelectedBlockIndex(blockIndex);
                }
                return;
            }

            if (action.equals("toggled") && type.equals("radio")) {
                // Splits "section:row:state". For example, "0:3:true" adds the key "0:3" and
                // "0:3:false" removes it.
                String[] values = value.split(":");

                Integer sectionIndex = Integer.parseInt(values[0]);
                Integer rowIndex = Integer.parseInt(values[1]);
                String key = sectionIndex + ":" + rowIndex;

                if (Boolean.valueOf(values[2].equals("true"))) {
                    // multiselection of rows
                    rowSelection.add(key);
                }
                else {
                    rowSelection.remove(key);
                }

                // Called with -1, which clears the block selection but keeps rowSelection, so the
                // key just toggled survives.
                setSelectedBlockIndex(-1);

                super.notifySelectionDelegate("changed", "selection", "exercise");
                return;
            }

            // Events not handled here, such as "move", go to the fragment's selected().
            super.notifySelectionDelegate(action, type, value);
        }

        ///////////////////////////////////////////////////////////// DragSortListView.DropListener

        public void drop(int oldPosition, int newPosition) {
            // Sends raw list positions through the delegate instead of moving rows directly, so
            // the move comes back as moveExercise.
            notifySelectionDelegate("move", "exercise", oldPosition + ":" + newPosition);
        }

        ///////////////////////////////////////////////////////////// Actions

        private int getAdapterPosition(int section, int row) {
            int index = row;
            for (int i = 0; i < sections.size() && i <= section; i++) {
                Map<String, Object> sectionData = sections.get(i);
                List<Map<String, Object>> rows = (List<Map<String, Object>>)sectionData.get("rows");
                index += rows.size();
            }

            return index;
        }

        /**
         * Turns flat list positions into block and exercise indices with the base class's
         * getSectionIndex and getRowIndex, then edits the shared form directly.
         */
        public void moveExercise(Integer fromPosition, Integer toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            // ensure trusted workout model has been updated
            Integer fromBlockIndex = getSectionIndex(fromPosition);
            // The target block and index are both resolved before anything is removed.
            Integer fromIndex = getRowIndex(fromPosition);
            UserWorkoutBlockForm fromBlockForm = workoutForm.getBlocks().get(fromBlockIndex);

            Integer toBlockIndex = getSectionIndex(toPosition);
            Integer toIndex = getRowIndex(toPosition);
            UserWorkoutBlockForm toBlockForm = workoutForm.getBlocks().get(toBlockIndex);

            UserWorkoutBlockExerciseForm exerciseForm = fromBlockForm.getExercises().get(fromIndex);
            // The int cast selects List.remove(int index); an Integer argument would call
            // remove(Object) and look for an equal element instead.
            fromBlockForm.getExercises().remove((int)fromIndex);

            if (fromBlockForm.getExercises().size() < 1) {
                // A block left empty by the move is dropped from the form.
                workoutForm.getBlocks().remove((int)fromBlockIndex);
            }
            toBlockForm.getExercises().add(toIndex, exerciseForm);

            // row keys refer to positions before the move
            rowSelection = new HashSet<String>();
            // Calls the rebuild directly rather than generateViewModel, so sections match the form
            // before the toolbar refresh that follows.
            generateViewModelDebounced();
            super.notifySelectionDelegate("changed", "selection", "exercise");
        }

        /**
         * Stores the new index and writes it into every row map. It then re-applies each visible
         * cell's data so the cells redraw with the new state.
         */
        public void setSelectedBlockIndex(Integer blockIndex) {
            selectedBlockIndex = blockIndex;

            // clear row selection
            if (selectedBlockIndex >= 0) {
                for (int section = 0; section < sections.size(); section++) {
                    List<Map<String, Object>> rows = (List<Map<String, Object>>)sections.get(section).get("rows");
                    for (int row = 0; row < rows.size(); row++) {
                        rows.get(row).put("selected", false);
                    }
                }

                rowSelection = new HashSet<String>();
            }

            // brute force, update all, even off screen
            for (int section = 0; section < sections.size(); section++) {
                List<Map<String, Object>> rows = (List<Map<String, Object>>)sections.get(section).get("rows");
                for (int row = 0; row < rows.size(); row++) {
                    rows.get(row).put("selectedBlockIndex", blockIndex);
                }
            }

            // update view data for affected views
            int firstPosition = listView.getFirstVisiblePosition();
            int lastPosition = listView.getLastVisiblePosition();

            for (int pos = firstPosition; pos <= lastPosition; pos++) {
                View view = listView.getChildAt(pos - firstPosition);
                // DragSortListView wraps each cell in a DragSortItemView, so the cell is the
                // wrapper's first child; the header view fails this check.
                if (view instanceof DragSortItemView) {
                    ViewGroup group = (ViewGroup)view;
                    ItemView child = (ItemView)group.getChildAt(0);
                    child.setData(child.getData());
                }
            }

            // update UI state
            super.notifySelectionDelegate("changed", "selection", "block");
        }

        private void createBlock(List<String> selection) {
            // Sorts keys by their numeric section and then row, because a plain string sort would
            // put "10:0" before "2:0".
            Collections.sort(selection, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    String[] values = s1.split(":");
                    String[] values2 = s2.split(":");

                    Integer sectionIndex1 = Integer.parseInt(values[0]);
                    Integer rowIndex1 = Integer.parseInt(values[1]);

                    Integer sectionIndex2 = Integer.parseInt(values2[0]);
                    Integer rowIndex2 = Integer.parseInt(values2[1]);

                    if (sectionIndex1 != sectionIndex2) {
                        return sectionIndex1.compareTo(sectionIndex2);
                    }
                    return rowIndex1.compareTo(rowIndex2);
                }
            });

            UserWorkoutBlockForm blockForm = new UserWorkoutBlockForm();
            blockForm.setBlockType("superset");

            // walk backwards through selection
            for (int index = selection.size() - 1; index >= 0; index--) {
                String key = selection.get(index);

                Integer sectionIndex = Integer.parseInt(key.split(":")[0]);
                Integer rowIndex = Integer.parseInt(key.split(":")[1]);

                UserWorkoutBlockForm blockFormTmp = workoutForm.getBlocks().get(sectionIndex);
                UserWorkoutBlockExerciseForm exerciseForm = blockFormTmp.getExercises().get(rowIndex);
                blockFormTmp.getExercises().remove(exerciseForm);
                blockForm.getExercises().add(0, exerciseForm);
            }

            // Needs a non-empty selection; the create button is enabled only when rowSelection has
            // entries. After sorting, the first key is the earliest selected row.
            String key = selection.get(0);
            Integer sectionIndex = Integer.parseInt(key.split(":")[0]);
            Integer rowIndex = Integer.parseInt(key.split(":")[1]);

            // Row positions before the first selected row stay in that block and must come before
            // the superset. They are moved into a new block inserted ahead of it. For example,
            // with [A,B,C,D] and C and D selected, the result is [[A,B],[C,D]].
            if (rowIndex > 0) {
                // split first block
                UserWorkoutBlockForm blockFormTmp = workoutForm.getBlocks().get(sectionIndex);

                UserWorkoutBlockForm blockFormTmp2 = new UserWorkoutBlockForm();
                for (int index = 0; index < rowIndex; index++) {
                    UserWorkoutBlockExerciseForm exerciseForm = blockFormTmp.getExercises().get(0);
                    blockFormTmp.getExercises().remove(0);
                    blockFormTmp2.getExercises().add(exerciseForm);
                }

                workoutForm.getBlocks().add(sectionIndex, blockFormTmp2);
                sectionIndex++;
            }

            // remove empties
            for (int index = workoutForm.getBlocks().size() - 1; index >= 0; index--) {
                if (workoutForm.getBlocks().get(index).getExercises().size() < 1) {
                    workoutForm.getBlocks().remove(index);
                }
            }

            workoutForm.getBlocks().add(sectionIndex, blockForm);
            generateViewModel();

            // index has already advanced
            final Integer newSectionIndex = sectionIndex;
            // The delay runs on the base class's debouncer. Selecting the new block also empties
            // rowSelection and notifies the fragment, so the toolbar switches to edit.
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelectedBlockIndex(newSectionIndex);

                    int position = getAdapterPosition(newSectionIndex, 0);
                    listView.smoothScrollToPosition(position);
                }
            }, 200);
        }

        /**
         * Swaps the block at the index and rebuilds the rows; an index at or past the block count
         * leaves the form unchanged.
         */
        public void replaceBlock(Integer blockIndex, UserWorkoutBlockForm blockForm) {
            if (blockIndex >= workoutForm.getBlocks().size()) {
                return;
            }

            workoutForm.getBlocks().set(blockIndex, blockForm);
            generateViewModel();
        }
    }

    /**
     * Stores the form in the shared InProgressWorkoutFormCache; in this fragment it is called from
     * blockDidChange.
     */
    public void saveUserWorkoutForm(UserWorkoutFormObject userWorkoutForm) {
        InProgressWorkoutFormCache.getSharedInstance().setData(userWorkoutForm);
    }

    /**
     * A disabled button stays visible at half opacity rather than being hidden.
     */
    private void setButtonEnabled(Boolean enabled, ImageButton button) {
        button.setEnabled(enabled);
        if (enabled) {
            button.setAlpha(1.0f);
        } else {
            button.setAlpha(0.5f);
        }
    }
}
