/*
 * A workout-log list cell for one exercise set, with a set label, a rest timer, a grid of field
 * tiles and a swipe layout that hides a delete action. setData reads the set form and the editing
 * flag from a map. updateUi then builds a new grid adapter, switches swipe and delete-reveal on or
 * off, and seeds the timer. The inner adapter makes one tile per field in a fixed order, and tile
 * selections pass up through both selected methods to this cell's delegate. propagateFieldStatus
 * brings the tiles' selected flags back in line with the form's field list.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.VibratorUtils;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.TimerView;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogExerciseSetCellView extends ItemView implements ScreenDataSourceAdapter.SelectionDelegate, TimerView.TimeListener {

    private static final String TAG = "LogExcerciseSetCellView";

    @PIView
    private TextView setLabelView;

    @PIView
    private TimerView restTimerView;

    @PIView
    private FrameLayout deleteRevealView;

    @PIView
    private GridView gridView;

    @PIView
    private SwipeLayout swipeView;

    /**
     * Boxed; setData must supply a Boolean under "editing", because updateUi unboxes it for
     * setSwipeEnabled.
     */
    private Boolean editing = false;

    private UserWorkoutBlockExerciseSetForm setForm;

    public LogExerciseSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) { super(context, delegate); }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_cell);
    }

    @Override
    public void requestLayout() {
        // Forwarding to the grid makes a relayout of the cell also remeasure the grid, whose tile
        // count depends on editing and the form's fields; the null check covers calls made while
        // gridView is still null.
        if (gridView != null)
        {
            gridView.requestLayout();
        }

        super.requestLayout();
    }

    @Override
    public void invalidate() {
        if (gridView != null)
        {
            gridView.invalidate();
        }

        super.invalidate();
    }

    @PIMethod
    private void setupRestTimerView(TimerView restTimerView) {
        restTimerView.setHeaderVisibility(GONE);
        restTimerView.setData("", getResources().getString(R.string.start), getResources().getString(R.string.set_time));
        // onAttachedToWindow registers the same listener again, and onDetachedFromWindow clears
        // it.
        restTimerView.setTimeListener(this);
    }

    @PIMethod
    private void setupDeleteRevealView(View deleteRevealView) {
        deleteRevealView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any state other than fully closed, including a half-open swipe, counts as open,
                // so the tap closes it.
                if (swipeView.getOpenStatus() == SwipeLayout.Status.Close)
                {
                    swipeView.open(true);
                }
                else
                {
                    swipeView.close(true);
                }
            }
        });
    }

    @PIMethod
    private void setupDeleteView(View deleteView) {
        deleteView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The set is identified by its number sent as a string, so set 3 sends ("remove",
                // "set", "3").
                swipeView.close(true);

                notifySelectionDelegate("remove", "set", "" + setForm.getExerciseSetNum());
            }
        });
    }

    @PIMethod
    private void setupMinusIconView(ImageView minusIconView) {
        minusIconView.setColorFilter(getResources().getColor(R.color.delete_color));
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        // setForm must not be null, because updateUi dereferences it straight away.
        this.setForm = (UserWorkoutBlockExerciseSetForm)data.get("setForm");
        this.editing = (Boolean)data.get("editing");

        updateUi();
    }

    private void updateUi() {
        setLabelView.setText("Set " + setForm.getExerciseSetNum());

        // A new adapter on every setData, with no screen delegate; tile selections go back to this
        // cell.
        LogExerciseSetViewDataSource dataSource = new LogExerciseSetViewDataSource(getContext(), null, this, setForm, editing);
        gridView.setAdapter(dataSource);

        // disable swipe to remove when not editing
        swipeView.setSwipeEnabled(editing);

        // reveal the delete view underneath the set when in edit mode
        deleteRevealView.setVisibility(editing ? VISIBLE : GONE);

        // Stopping first keeps a recycled cell from carrying on a countdown for the set it showed
        // before.
        restTimerView.stop();

        // Seeding priority: the form's rest time, then the timer's total time, then its start
        // time, then 0. The timer values are divided by 1000 to match the form's unit, so a total
        // of 90000 gives 90.
        if(setForm.getExerciseSetRestTime() != null && setForm.getExerciseSetRestTime() > 0) {
            // we have the time cached, use that :)
            restTimerView.setCountingUp(false, setForm.getExerciseSetRestTime());
        } else if(restTimerView.getTotalTime() > 0){
            // we have a time set already, use that :)
            restTimerView.setCountingUp(false, restTimerView.getTotalTime()/1000l);
        } else if(restTimerView.getStartTime() > 0){
            // we have a time set already, use that :)
            restTimerView.setCountingUp(false, restTimerView.getStartTime()/1000l);
        } else {
            // we dont have a time set yet. use 0.
            restTimerView.setCountingUp(false, 0l);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(restTimerView != null){
            // Restores the listener that detach cleared, so a cell that comes back on screen gets
            // timer events again.
            restTimerView.setTimeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(restTimerView != null){
            // While detached, a finishing timer shows no dialog and causes no vibration from this
            // cell.
            restTimerView.setTimeListener(null);
        }
    }

    /**
     * Only the finish event is acted on; start, stop and value-set are ignored.
     */
    @Override
    public void onStart(TimerView view) {

    }

    @Override
    public void onStop(TimerView view, long timeElapsed) {

    }

    @Override
    public void onValueSet(TimerView view, long timeSet) {

    }

    @Override
    public void onTimerFinished(TimerView view) {
        DialogModule.makeDialog(getContext(), getContext().getString(R.string.rest_timer_finished_message), getContext().getString(R.string.rest_timer_finished_title), getContext().getString(R.string.close), null);
        // Vibrates for 5000 ms only if the cached user setting asks for it; the dialog always
        // shows.
        if (UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired())
            VibratorUtils.getSharedInstance().vibrate(5000);

    }

    @Override
    public void selected(String action, String type, String value) {
        // Receives toggles from the inner adapter and passes them on unchanged.
        notifySelectionDelegate(action, type, value);
    }

    /**
     * Relies on the adapter that updateUi installs, so it works only after setData.
     */
    public void propagateFieldStatus() {
        ((LogExerciseSetViewDataSource)gridView.getAdapter()).propagateFieldStatus();
    }

    private class LogExerciseSetViewDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        private UserWorkoutBlockExerciseSetForm setForm;

        /**
         * Fixes the grid order as reps, weight, time, distance, whatever the order of the maps
         * below.
         */
        List<String> fieldOrder = new ArrayList<>(Arrays.asList("reps", "weight", "time", "distance"));

        private final Map fieldTitles = new HashMap<String, String>() {
            {
                put("reps", "Reps");
                put("weight", "Weight");
                put("time", "Time");
                put("distance", "Distance");
            }
        };

        /**
         * Each name in fieldOrder needs an entry here, because viewForFieldName looks up the tile
         * class by name.
         */
        private final Map fieldViewMap = new HashMap<String, Class<? extends LogExcerciseSetTileView>>()
        {{
                put("reps", LogExcerciseSetTileRepsView.class);
                put("weight", LogExcerciseSetTileWeightView.class);
                put("distance", LogExcerciseSetTileDistanceView.class);
                put("time", LogExcerciseSetTileTimeView.class);
            }};

        private List<View> views = new ArrayList<>();

        private Boolean editing = false;

        public LogExerciseSetViewDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate screenDelegate, ScreenDataSourceAdapter.SelectionDelegate selectDelegate, UserWorkoutBlockExerciseSetForm setForm, Boolean editing) {
            super(context, screenDelegate, selectDelegate);

            this.setForm = setForm;

            this.editing = editing;

            generateViewModel();
        }

        @Override
        public Boolean canShowData() {
            return (setForm != null);
        }

        @Override
        protected void generateViewModelDebounced() {
            if(!canShowData()){
                return;
            }

            if(getContext() == null){
                return;
            }

            // Each rebuild replaces the whole tile list instead of reusing tiles.
            views = new ArrayList<View>();

            for (String fieldName : fieldOrder) {

                LogExcerciseSetTileView fieldView = viewForFieldName(fieldName);

                // Each tile carries its own toggle payload; propagateFieldStatus later reads
                // "value" back from it to find the field name.
                Map selectData = new HashMap();
                selectData.put("action", "toggle");
                selectData.put("type", "field");
                selectData.put("value", fieldName);

                Map data = new HashMap();
                data.put("editing", editing);
                data.put("select", selectData);
                data.put("title", fieldTitles.get(fieldName));
                data.put("setForm", setForm);

                // Fields in the form are shown selected; others appear only while editing,
                // unselected, so they can be toggled on. With fields [reps, weight] you get 2
                // tiles when not editing and 4 when editing, with time and distance unselected.
                if (setForm.getFields().contains(fieldName)) {
                    data.put("selected", true);
                    fieldView.setData(data);
                    views.add(fieldView);
                } else if (editing) {
                    data.put("selected", false);
                    fieldView.setData(data);
                    views.add(fieldView);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if(!this.canShowData()){
                return 0;
            }

            if(this.views == null){
                return  0;
            }

            return this.views.size();
        }

        @Override
        public Object getItem(int position) {
            // The grid only needs getView, because the tiles themselves are the items.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each position always gets back the same prebuilt tile.
            if (position >= this.views.size()) {
                return null;
            }

            return this.views.get(position);
        }

        @Override
        public void selected(String action, String type, String value) {
            notifySelectionDelegate(action, type, value);
        }

        private LogExcerciseSetTileView viewForFieldName(String fieldName)
        {
            LogExcerciseSetTileView view = null;

            try
            {
                Class<? extends LogExcerciseSetTileView> c = (Class<? extends LogExcerciseSetTileView>) fieldViewMap.get(fieldName);
                // Reflection needs a public constructor taking (Context, SelectionDelegate) on
                // each tile class; the tile gets this adapter as its delegate.
                Constructor constructor = c.getConstructor(Context.class, ScreenDataSourceAdapter.SelectionDelegate.class);
                view = (LogExcerciseSetTileView) constructor.newInstance(getContext(), this);
            }
            catch (Exception e)
            {
                // Any reflection failure is logged and returns null.
                Log.e("ScreenDataSourceAdapter", "" + e.getMessage());
                Log.e("ScreenDataSourceAdapter", "" + Log.getStackTraceString(e));
            }

            return view;
        }

        public void propagateFieldStatus() {
            // Only updates the tiles that exist; no tiles are added or removed, so outside editing
            // mode the visible fields stay the same until the next rebuild.
            for(int i = 0; i < views.size(); i++) {

                LogExcerciseSetTileView tile = (LogExcerciseSetTileView) views.get(i);
                Map select = (Map) tile.getData().get("select");

                // A tile is marked selected exactly when the form's field list contains the field
                // name stored in its select payload.
                if (setForm.getFields().contains(select.get("value"))) {
                    tile.getData().put("selected", true);
                } else {
                    tile.getData().put("selected", false);
                }

                // Passing the tile's own map back into setData makes it redraw with the updated
                // selected flag.
                tile.setData(tile.getData());
            }
        }
    }
}
