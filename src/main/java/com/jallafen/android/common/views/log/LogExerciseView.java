/*
 * Shows the logging screen for one exercise within a workout block. The outer FrameLayout inflates
 * a layout holding a ListView and a user mnemonic view. setData reads the block and exercise
 * indices, forms, exercise and user from a map, then installs an inner adapter. The adapter builds
 * every row view up front and keeps them in one list. Rows are grouped into collapsible sections
 * behind toggle headers, and collapsed rows are drawn as empty placeholder views. Taps reach the
 * adapter's selected, which handles section toggles, field toggles and adding or removing sets;
 * other events go through notifySelectionDelegate. The outer selected handles "use" events and
 * forwards the rest to a weakly held delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.UserWorkoutExerciseDescriptionStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.UserMnemonicView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the selection delegate for its own adapter and relays events outward; setData must be
 * called before getAdapter or any selection event, since both depend on fields it sets.
 */
public class LogExerciseView extends FrameLayout implements ScreenDataSourceAdapter.SelectionDelegate {

    // Data
    @PIView                         private UserMnemonicView userMnemonicView;
    /**
     * Filled by the inflate call in setupUI, which must have assigned it before the scroll
     * listener is attached on the next statement.
     */
    @PIView                         private ListView listView;
    /**
     * The same form object is handed to the adapter, so set edits made through the adapter change
     * this form directly.
     */
    protected UserWorkoutBlockExerciseForm          exerciseForm;
    private User                    user;
    private Exercise                exercise;
    /**
     * Null until setSelectionDelegate is called; the weak reference means the delegate can be
     * collected, after which events are dropped.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate>         selectionDelegateRef;
    /**
     * Kept because initDataSource reads the "exercise" entry from it again.
     */
    protected Map                   data;
    /**
     * Together with exerciseIndex, prefixes the value of "use exercise" events so the receiver
     * knows which slot to replace.
     */
    private Integer                 blockIndex;
    private Integer                 exerciseIndex;
    private UserWorkoutBlockForm    blockForm;
    private static final String TAG = "LogExerciseView";

    //////////////////////////
    // LogExerciseView: UI Setup
    //////////////////////////

    public LogExerciseView(Context context) {
        // Every constructor inflates immediately, so listView exists before setData installs the
        // adapter.
        super(context);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // Inflates into this view; listView must be non-null after this call because the next
        // statement uses it.
        PowerInflater.inflate(this, context, R.layout.view_log_exercise);

        // Setup log exercise view
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Only the transition to idle does any work; every other scroll state returns at once.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // When scroll changes to idle, refresh the screen item (dumb)
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    return;

                // Iterate all active views
                for (int i = 0; i < listView.getChildCount(); i++) {
                    // Only children currently attached to the ListView are visited, and collapsed
                    // rows are plain placeholder Views that the instanceof check skips.
                    View childView = listView.getChildAt(i);
                    if ( !(childView instanceof LogExerciseSetCellView) )
                        continue;

                    // Force layout
                    ((LogExerciseSetCellView)childView).requestLayout();
                    ((LogExerciseSetCellView)childView).invalidate();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * The mnemonic is hidden for the signed-in user or a user with no id, and shown otherwise. For
     * example, ids 7 and 7 give GONE, while 7 and 3 give VISIBLE. The user field must be non-null
     * here.
     */
    protected void updateUserUi() {

        // If relevant user, show mnemonic
        Boolean relevantUser = user.getUserId() == null || user.getUserId().intValue() == User.currentUser().getUserId().intValue();
        userMnemonicView.setVisibility(relevantUser ? GONE : VISIBLE);
        userMnemonicView.setUser(user);
    }

    /**
     * Expects keys blockIndex, exerciseIndex (Integer), blockForm, exerciseForm, exercise and
     * user; missing keys become null and wrong types throw ClassCastException.
     */
    public void setData(Map data) {
        this.data = data;
        this.blockIndex = (Integer)data.get("blockIndex");
        this.exerciseIndex = (Integer)data.get("exerciseIndex");
        this.blockForm = (UserWorkoutBlockForm)data.get("blockForm");
        this.exerciseForm = (UserWorkoutBlockExerciseForm)data.get("exerciseForm");
        this.exercise = (Exercise)data.get("exercise");
        this.user = (User)data.get("user");
        // Fields are assigned first because building the adapter's rows reads blockForm and user
        // from this view. Each call creates a fresh adapter, discarding the previous rows, their
        // expanded states and the editing flag.
        initDataSource();
        updateUserUi();
    }

    /**
     * Replaces any earlier delegate.
     */
    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(selectionDelegate);
    }

    /**
     * Does nothing when no delegate was set or it has been collected, so events can be lost
     * silently.
     */
    protected void notifySelectionDelegate(final String action, final String type, final String value) {
        if ( selectionDelegateRef == null )
            return;
        ScreenDataSourceAdapter.SelectionDelegate delegate = selectionDelegateRef.get();
        if ( delegate == null )
            return;
        delegate.selected(action, type, value);
    }

    ///////////////////////////////////
    // LogExerciseView: SelectonDelegate
    ///////////////////////////////////

    @Override
    public void selected(final String action, final String type, final String value) {

        // An alternate-exercise tap carries the exercise id as value. It is rewritten as
        // "block:exercise:id", e.g. block 2, exercise 0 and id 15 give "2:0:15".
        if ( action.equals("use") && type.equals("exercise") ){
            notifySelectionDelegate(action, type, blockIndex + ":" + exerciseIndex + ":" + value);
        }
        else if ( action.equals("use") && type.equals("suggestion") ) {
            // The value is the suggestion row's itemId, "-1" for the replace-all row or a 0-based
            // suggestion index; a non-numeric value throws NumberFormatException.
            getAdapter().useSuggestion(new Integer(value));
        }
        else if ( action.equals("updated") && type.equals("field") ) {
            // A field toggle changes which sets match their suggestions, so suggestion rows
            // re-evaluate their enabled state.
            getAdapter().refreshSuggestionStatusUi();
        }
        else {
            // Everything not handled above passes unchanged to the external delegate.
            notifySelectionDelegate(action, type, value);
        }
    }

    ///////////////////////////////////
    // LogExerciseView: Data Source
    ///////////////////////////////////

    protected void initDataSource() {
        // Read from the map rather than the field, but after setData both hold the same object.
        // The adapter gets no screen delegate and uses this view as its selection delegate.
        Exercise exercise = (Exercise)data.get("exercise");
        LogExerciseViewDataSource dataSource = new LogExerciseViewDataSource(listView.getContext(), null, this, exerciseForm, exercise);
        listView.setAdapter(dataSource);
    }

    /**
     * Returns null until initDataSource has installed an adapter.
     */
    public LogExerciseViewDataSource getAdapter() {
        return (LogExerciseViewDataSource)listView.getAdapter();
    }

    /**
     * Inner class, so it reads the outer view's blockForm, user and listView. It returns the row
     * views it built earlier instead of recycling convertView, and it mutates each row's data map
     * to change expanded or enabled state.
     */
    public class LogExerciseViewDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        // Data
        private List<View>                          views = new ArrayList<View>();
        /**
         * Same form object as the outer view's exerciseForm.
         */
        private UserWorkoutBlockExerciseForm        exerciseForm;
        private Exercise                            exercise;
        /**
         * Copied into each new set cell's data, so added sets match the current mode.
         */
        private Boolean 				            editing = false;

        public LogExerciseViewDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate delegate,
                                         ScreenDataSourceAdapter.SelectionDelegate selectionDelegate,
                                         final UserWorkoutBlockExerciseForm exerciseForm, final Exercise exercise) {
            super(context, delegate, selectionDelegate);
            this.exerciseForm = exerciseForm;
            this.exercise = exercise;
            generateViewModel();
        }

        /**
         * Ends by writing the new mode into every set cell, so each cell re-renders.
         */
        public void setEditing(final Boolean e) {

            // Ignore if no change
            if (editing == e)
                return;

            // Update editing status
            editing = e;

            // Reset all fields for all sets
            for (int i = 0; i < exerciseForm.getSetForms().size(); i++) {
                UserWorkoutBlockExerciseSetForm setForm     = exerciseForm.getSetForms().get(i);
                // Values of disabled fields are zeroed and enabled ones kept. For example, a set
                // with fields {"reps"}, 8 reps and weight 50.0 keeps 8 reps but ends with weight
                // 0.0.
                Integer                         repNumber   = setForm.getFields().contains("reps") ? setForm.getRepNumber() : 0;
                Double                          weight      = setForm.getFields().contains("weight") ? setForm.getWeight() : 0.0;
                Double                          time        = setForm.getFields().contains("time") ? setForm.getTime() : 0.0;
                Double                          distance    = setForm.getFields().contains("distance") ? setForm.getDistance() : 0.0;
                setForm.setRepNumber(repNumber);
                setForm.setWeight(weight);
                setForm.setTime(time);
                setForm.setDistance(distance);
            }

            // Propagate editing state to all views
            for (final View view : views) {

                // Relies on every row in views being an ItemView; the cast fails otherwise.
                ItemView itemView = (ItemView)view;
                if ( !(itemView instanceof LogExerciseSetCellView) )
                    continue;

                // The cell's own data map is updated in place and passed back so the cell re-reads
                // it.
                Map itemData = itemView.getData();
                itemData.put("editing", e);
                itemView.setData(itemData);
            }
        }

        public Boolean isEditing() {
            return editing;
        }

        /**
         * Rebuilds all rows from the form, so every expanded section collapses again.
         */
        @Override
        protected void generateViewModelDebounced() {

            // Create datasource views
            int index = 0;
            // index counts only toggle headers, giving each header's itemId its ordinal among
            // headers. With all three sections present they are 0, 1 and 2; without suggestions,
            // the notes header gets 0. selected counts headers the same way to find the one
            // tapped.
            this.views = new ArrayList<View>();

            // About section
            LogExcerciseAboutCellView   aboutSection    = new LogExcerciseAboutCellView(getContext(), this);
            Map                         aboutSectionData= new HashMap();
            aboutSectionData.put("exercise", exercise);
            aboutSectionData.put("blockForm", blockForm);
            aboutSection.setData(aboutSectionData);
            views.add(aboutSection);

            // Suggestion view
            Boolean isCurrentUser = (user.getUserId() == null || user.getUserId().intValue() == User.currentUser().getUserId().intValue());
            if ( isCurrentUser && exerciseForm.getSuggestions().size() > 0 ) {

                // Suggestion title section (toggle)
                LogExcerciseToggleHeaderView toggler    = new LogExcerciseToggleHeaderView(getContext(), this);
                Map   togglerData= new HashMap();
                Map   togglerTap = new HashMap();
                togglerTap.put("action", "toggle");
                togglerTap.put("type", "section");
                // itemId is this header's ordinal, used by the section toggle handler.
                togglerTap.put("itemId", "" + index);
                togglerData.put("expanded", false);
                togglerData.put("leadingText", "Suggested:");
                togglerData.put("trailingText", exerciseForm.suggestionSummary());
                togglerData.put("tap", togglerTap);
                toggler.setData(togglerData);
                views.add(toggler);
                index++;

                // Add row for replacing all sets
                LogExcerciseSuggestionCellView useGlobalSuggestion = new LogExcerciseSuggestionCellView(getContext(), this);
                Map                         useGlobalSuggestionData= new HashMap();
                Map                         useGlobalSuggestionTap = new HashMap();
                useGlobalSuggestionTap.put("action", "use");
                useGlobalSuggestionTap.put("type", "suggestion");
                // The negative itemId marks the replace-all row; useSuggestion treats any negative
                // index as "replace every set".
                useGlobalSuggestionTap.put("itemId", "-1");
                useGlobalSuggestionData.put("expanded", false);
                // Enabled when at least one existing set differs from its suggestion.
                useGlobalSuggestionData.put("enabled", shouldEnableGlobalSuggestions());
                useGlobalSuggestionData.put("leadingText", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(this.exerciseForm));
                useGlobalSuggestionData.put("trailingText", "");
                useGlobalSuggestionData.put("tap", useGlobalSuggestionTap);
                useGlobalSuggestion.setData(useGlobalSuggestionData);
                views.add(useGlobalSuggestion);

                // Suggestion section for each suggestion
                for (int i = 0; i < exerciseForm.getSuggestions().size(); i++) {

                    // Helpers
                    UserWorkoutBlockExerciseSetForm   setForm = exerciseForm.getSuggestions().get(i);
                    LogExcerciseSuggestionCellView    view    = new LogExcerciseSuggestionCellView(getContext(), this);
                    Map                               data    = new HashMap();
                    Map                               tap     = new HashMap();
                    tap.put("action", "use");
                    tap.put("type", "suggestion");
                    // itemId is the 0-based suggestion index that useSuggestion replaces or
                    // inserts.
                    tap.put("itemId", "" + i);
                    data.put("expanded", false);
                    data.put("enabled", shouldEnableSuggestionAtIndex(i));
                    // Labels are 1-based, so index 0 shows "Set 1".
                    data.put("leadingText", "Set " + (i + 1));
                    data.put("trailingText", setForm.suggestionSummary());
                    data.put("tap", tap);
                    view.setData(data);

                    // Add view
                    views.add(view);
                }
            }

            // Add exercise notes section if needed
            if ( StringUtils.stringNotNullOrEmpty(exerciseForm.getPlanWorkoutExerciseNotes()))
            {
                // Exercise notes section (toggle)
                LogExcerciseToggleHeaderView exerciseNotesToggler    = new LogExcerciseToggleHeaderView(getContext(), this);
                // Built only when the plan notes are non-empty, so its ordinal depends on whether
                // the suggestion header exists.
                Map   exerciseNotesTogglerData= new HashMap();
                Map   exerciseNotesTogglerTap = new HashMap();
                exerciseNotesTogglerTap.put("action", "toggle");
                exerciseNotesTogglerTap.put("type", "section");
                exerciseNotesTogglerTap.put("itemId", "" + index);
                exerciseNotesTogglerData.put("expanded", false);
                exerciseNotesTogglerData.put("leadingText", "Exercise Notes:");
                exerciseNotesTogglerData.put("trailingText", "");
                exerciseNotesTogglerData.put("tap", exerciseNotesTogglerTap);
                exerciseNotesToggler.setData(exerciseNotesTogglerData);
                views.add(exerciseNotesToggler);
                index++;

                // Add exercise notes cell
                LogExcerciseNotesCellView exerciseNotesCell = new LogExcerciseNotesCellView(getContext(), this);
                Map                       exerciseNotesData = new HashMap();
                exerciseNotesData.put("expanded", false);
                exerciseNotesData.put("notes", exerciseForm.getPlanWorkoutExerciseNotes());
                exerciseNotesCell.setData(exerciseNotesData);
                views.add(exerciseNotesCell);
            }

            // Add alternate exercise section if necessary
            if ( exerciseForm.getActiveAlternateExercises().size() > 0 ) {

                // Alternate exercises header (toggle)
                LogExcerciseToggleHeaderView toggler    = new LogExcerciseToggleHeaderView(getContext(), this);
                Map   togglerData= new HashMap();
                Map   togglerTap = new HashMap();
                togglerTap.put("action", "toggle");
                togglerTap.put("type", "section");
                togglerTap.put("itemId", "" + index);
                togglerData.put("expanded", false);
                togglerData.put("leadingText", "Alternate Exercises:");
                togglerData.put("trailingText", "");
                togglerData.put("tap", togglerTap);
                toggler.setData(togglerData);
                views.add(toggler);
                index++;

                // Add row for adding custom alt exercise
                LogExcerciseAltPromptCellView     altPromptCell = new LogExcerciseAltPromptCellView(getContext(), this);
                Map                               altPromptData = new HashMap();
                altPromptData.put("expanded", false);
                altPromptCell.setData(altPromptData);
                views.add(altPromptCell);

                // Add row for each alternate exercise
                for (final AltExercise altExercise : exerciseForm.getActiveAlternateExercises()) {
                    LogExcerciseAltExerciseCellView    altExerciseCell = new LogExcerciseAltExerciseCellView(getContext(), this);
                    Map                               altExerciseData = new HashMap();
                    Map                               altExerciseTap  = new HashMap();
                    altExerciseTap.put("action", "use");
                    altExerciseTap.put("type", "exercise");
                    // itemId is the alternate's exercise id; the outer selected turns it into the
                    // block:exercise:id value.
                    altExerciseTap.put("itemId", "" + altExercise.getExerciseId());
                    altExerciseData.put("expanded", false);
                    altExerciseData.put("altExercise", altExercise);
                    altExerciseData.put("tap", altExerciseTap);
                    altExerciseCell.setData(altExerciseData);
                    views.add(altExerciseCell);
                }
            }

            // Add set sections
            for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
                // Set cells carry no "expanded" key, so they are always drawn and stop the section
                // toggle loop.
                LogExerciseSetCellView    view    = createSetSection(setForm);
                views.add(view);
            }

            // Add special add set/remove set section
            LogExcerciseAddSetCellView addSetCellView = new LogExcerciseAddSetCellView(getContext(), this);
            addSetCellView.setData(new HashMap());
            views.add(addSetCellView);

            // Refresh data
            notifyDataSetChanged();
        }

        //////////////////////////////////
        // LogExerciseViewDataSource: Adapter
        //////////////////////////////////

        @Override
        public Boolean canShowData() {
            // Both the exercise form and the exercise must be present for any rows to show.
            return exerciseForm != null && exercise != null;
        }

        @Override
        public int getCount() {
            // Reports zero rows when data is incomplete, even if views were built.
            if ( !canShowData() )
                return 0;
            return views == null ? 0 : views.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are served only through getView, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // convertView is ignored and the stored row is returned for position i.
            if ( i >= views.size() )
                return null;
            ItemView itemView = (ItemView)views.get(i);
            Map itemData = itemView.getData();

            // Expandable items other than section headers
            if ( !(itemView instanceof LogExcerciseToggleHeaderView) && itemData.containsKey("expanded") ){

                // Only render if expanded
                Boolean expanded = (Boolean)itemData.get("expanded");
                if ( expanded )
                    return itemView;
                else {
                    return new View(getContext());
                }
            }
            return itemView;
        }

        //////////////////////////////////
        // LogExerciseViewDataSource: SelectionDelegate
        //////////////////////////////////

        @Override
        public void selected(final String action, final String type, final String value) {

            // Expand toggle section
            if ( action.equals("toggle") && type.equals("section") ){
                // value is the header ordinal. For views [about, hdrA, global, s0, hdrB, notes,
                // set1, add] and value "1", the counter reaches 0 at hdrA and 1 at hdrB, so hdrB
                // flips and startIndex becomes 5. If no header matches, startIndex stays at
                // MAX_VALUE and the second loop does nothing.
                Integer startIndex = Integer.MAX_VALUE, toggleNum = Integer.parseInt(value), currToggleIndex = -1;

                // Find start index for this specific toggle
                for (int i = 0; i < views.size(); i++) {
                    View toggle = views.get(i);
                    if ( toggle instanceof LogExcerciseToggleHeaderView)
                        currToggleIndex++;
                    // Only a header raises the counter and the loop breaks on the first match, so
                    // the match always lands on a header.
                    if ( currToggleIndex == toggleNum ){
                        ItemView toggleHeader = (ItemView)toggle;
                        Map toggleData      = toggleHeader.getData();
                        Boolean expanded    = (Boolean)toggleData.get("expanded");
                        toggleData.put("expanded", !expanded);
                        toggleHeader.setData(toggleData);
                        startIndex          = i + 1;
                        break;
                    }
                }

                // Toggle visibility
                for (int i = startIndex; i < views.size(); i++) {
                    View view = views.get(i);
                    if ( view instanceof LogExcerciseToggleHeaderView)
                        break;
                    ItemView itemView = (ItemView)view;
                    Map itemData = itemView.getData();
                    if ( itemData.containsKey("expanded") == false )
                        break;
                    Boolean expanded = (Boolean)itemData.get("expanded");
                    // Flips rather than sets; header and rows stay in step because all start
                    // collapsed.
                    itemData.put("expanded", !expanded);
                    itemView.setData(itemData);
                }

                // Refresh view
                notifyDataSetChanged();
                return;
            }

            // Toggle field
            else if ( action.equals("toggle") && type.equals("field") ) {

                // Iterate all set forms
                for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
                    if (setForm.getFields().contains(value))
                        setForm.getFields().remove(value);
                    else {
                        setForm.getFields().add(value);
                    }
                }

                // Reload all set sections
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i);
                    if ( view instanceof LogExerciseSetCellView) {
                        LogExerciseSetCellView setCellView = (LogExerciseSetCellView)view;
                        // Set cells refresh in place; no rows are rebuilt.
                        setCellView.propagateFieldStatus();
                    }
                }

                // Notify delegate
                notifySelectionDelegate("updated", "field", "");
                return;
            }

            // Add set
            else if ( action.equals("pressed") && type.equals("button") && value.equals("add") ) {

                // Check existing set forms
                Integer numSets = exerciseForm.getSetForms().size();
                UserWorkoutBlockExerciseSetForm setForm;

                // Create matching set
                if ( numSets > 0 ) {
                    setForm = exerciseForm.getSetForms().get(numSets - 1).clone();
                    setForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size() + 1));
                }

                // Create new set
                else {
                    setForm = new UserWorkoutBlockExerciseSetForm();
                    setForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size() + 1));
                    setForm.setFields(exerciseForm.getFields());
                }

                // Add set
                addSet(setForm);

                // Notify delegate
                notifySelectionDelegate("added", "set", "");
                return;
            }

            // Remove set
            else if ( action.equals("remove") && type.equals("set") ) {

                // Remove set
                removeSet(new Integer(value));

                // Notify delegate
                notifySelectionDelegate("removed", "set", "");
                return;
            }

            // Default action
            notifySelectionDelegate(action, type, value);
        }

        //////////////////////////////////
        // LogExerciseViewDataSource: Actions
        //////////////////////////////////

        private void addSet(UserWorkoutBlockExerciseSetForm setForm) {

            // Add model object
            exerciseForm.getSetForms().add(setForm);

            // Add view

            LogExerciseSetCellView    view = createSetSection(setForm);
            // Inserting at size-1 keeps the add-set cell last.
            views.add(views.size() - 1, view);

            // Refresh UI
            notifyDataSetChanged();
            // Scrolls to the add-set cell so the new set just above it comes into view.
            listView.smoothScrollToPosition(views.size() - 1);

            // Update suggestion UI
            refreshSuggestionStatusUi();
        }

        /**
         * Both removal loops match the old set number, so they must run before the renumbering
         * below.
         */
        private void removeSet(final Integer setNum) {

            // Find set form and remove
            for (int i = 0; i < exerciseForm.getSetForms().size(); i++) {
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                if ( setForm.getExerciseSetNum().intValue() == setNum.intValue() ){
                    exerciseForm.getSetForms().remove(i);
                    break;
                }
            }

            // Remove view
            for (int i = 0; i < views.size(); i++) {
                ItemView view = (ItemView)views.get(i);
                if ( view instanceof LogExerciseSetCellView == false )
                    continue;
                Map data = view.getData();
                UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm)data.get("setForm");
                if ( setForm.getExerciseSetNum().intValue() != setNum.intValue() )
                    continue;
                views.remove(view);
                break;
            }

            // Re-number all sets
            for (int i = 0; i < exerciseForm.getSetForms().size(); i++) {
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                // Renumbers 1..n by list order, e.g. removing set 2 of three leaves sets numbered
                // 1 and 2.
                setForm.setExerciseSetNum(i + 1l);
            }

            // Reset all views
            for (int i = 0; i < views.size(); i++) {
                ItemView view = (ItemView)views.get(i);
                if ( view instanceof LogExerciseSetCellView == false )
                    continue;
                // Set cells hold the same form objects that were just renumbered; re-setting their
                // data makes them show the new numbers.
                view.setData(view.getData());
            }

            // Refresh UI
            notifyDataSetChanged();
            refreshSuggestionStatusUi();
        }

        /**
         * New cells take the current editing flag, so sets added mid-edit open in edit mode.
         */
        private LogExerciseSetCellView createSetSection(UserWorkoutBlockExerciseSetForm setForm) {

            LogExerciseSetCellView view = new LogExerciseSetCellView(getContext(), this);
            Map data = new HashMap();
            data.put("setForm", setForm);
            data.put("editing", editing);
            view.setData(data);
            return view;
        }

        public void useSuggestion(final Integer suggestionIndex) {

            // A negative index asks for confirmation through the hosting MainActivity's dialog
            // module. On "yes", every set is replaced by a clone of each suggestion and all rows
            // are rebuilt, collapsing all sections. Cancel has no listener and changes nothing.
            if ( suggestionIndex.intValue() < 0 ){

                ((MainActivity)getContext()).getDialogModule().makeQuestion(
                    getContext().getString(R.string.replace_suggested_message),
                    getContext().getString(R.string.replace_suggested_title),
                    getContext().getString(R.string.yes),
                    getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exerciseForm.getSetForms().clear();
                            for (final UserWorkoutBlockExerciseSetForm suggestion : exerciseForm.getSuggestions()) {
                                exerciseForm.getSetForms().add(suggestion.clone());
                            }
                            generateViewModel();
                        }
                    },
                    null
                );
                return;
            }

            // Constraint suggestion index to exercise set forms
            Integer maxIndex = exerciseForm.getSetForms().size();
            Integer constrainedIndex = Math.min(suggestionIndex, maxIndex);

            // Remove existing applicable suggestion
            Integer viewIndex = firstSetSectionIndex() + constrainedIndex;
            if ( suggestionIndex < exerciseForm.getSetForms().size() ){

                // Remove data model
                exerciseForm.getSetForms().remove(suggestionIndex.intValue());

                // Remove view
                views.remove(firstSetSectionIndex()+suggestionIndex);
            }

            // Create suggestion view and model
            UserWorkoutBlockExerciseSetForm suggestion  = exerciseForm.getSuggestions().get(suggestionIndex).clone();
            suggestion.setExerciseSetNum(constrainedIndex + 1l);
            LogExerciseSetCellView view = createSetSection(suggestion);
            exerciseForm.getSetForms().add(constrainedIndex, suggestion);
            views.add(viewIndex, view);

            // Refresh UI and ensure visibility over suggestions
            notifyDataSetChanged();
            listView.smoothScrollToPosition(firstSetSectionIndex());
            refreshSuggestionStatusUi();
        }

        /**
         * Returns the first set cell's position, or the add-set cell's position when there are no
         * sets, so inserts there still land before it.
         */
        private Integer firstSetSectionIndex() {
            for (int i = 0; i < views.size(); i++) {
                if (views.get(i) instanceof LogExerciseSetCellView)
                    return i;
            }
            return views.size() - 1;
        }

        /**
         * The first suggestion row in list order is always the replace-all row, so it uses the
         * global check; row k after it maps to suggestion k-1. This does nothing when no
         * suggestion rows were built.
         */
        public void refreshSuggestionStatusUi() {

            // Enable first suggestion based on global check
            int i = 0;
            for (final View v : views) {

                // Extract item view
                ItemView itemView = (ItemView)v;
                if ( (itemView instanceof LogExcerciseSuggestionCellView) == false )
                    continue;

                // Adjust
                Map viewData = itemView.getData();
                if ( i == 0 ) {
                    viewData.put("enabled", shouldEnableGlobalSuggestions());
                }
                else
                    viewData.put("enabled", shouldEnableSuggestionAtIndex(i-1));
                i++;
            }

            // Refresh suggestion views
            for (final View v : views) {

                // Extract item view
                ItemView itemView = (ItemView)v;
                if ( !(itemView instanceof LogExcerciseSuggestionCellView) )
                    continue;

                // Adjust
                ((LogExcerciseSuggestionCellView)itemView).refreshSuggestionStatusUi();
            }
        }

        /**
         * Editing may end only when every set cell's form has at least one field enabled.
         */
        public Boolean canEndEditing() {

            // Return false if we have sets with no editing fields
            for ( final View view : views ) {

                ItemView itemView = (ItemView)view;
                if ( (itemView instanceof LogExerciseSetCellView) == false )
                    continue;
                Map itemData = itemView.getData();
                UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm)itemData.get("setForm");
                if ( setForm.getFields().size() < 1 )
                    return false;
            }
            return true;
        }

        /**
         * True when the set differs from its suggestion, or when either is missing at that index.
         * With 2 sets and 3 suggestions, index 2 gives true.
         */
        private Boolean shouldEnableSuggestionAtIndex(final Integer i) {
            if ( i < exerciseForm.getSetForms().size() && i < exerciseForm.getSuggestions().size() ){
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                UserWorkoutBlockExerciseSetForm suggestion = exerciseForm.getSuggestions().get(i);
                return !setForm.isEqualToSuggestion(suggestion);
            }
            return true;
        }

        /**
         * True as soon as one existing set differs from its suggestion. With zero sets the loop
         * never runs, so the replace-all row is disabled.
         */
        private Boolean shouldEnableGlobalSuggestions() {
            for (Integer i = 0; i < exerciseForm.getSetForms().size(); i++) {
                if ( shouldEnableSuggestionAtIndex(i) )
                    return true;
            }
            return false;
        }
    }
}
