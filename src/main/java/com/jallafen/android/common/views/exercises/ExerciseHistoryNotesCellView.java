/*
 * Shows the notes of one exercise entry from a workout history as a single label. setData reads
 * the entry from the "userWorkoutBlockExercise" key and writes the label straight away.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class ExerciseHistoryNotesCellView extends ItemView {
    private static final String TAG = ExerciseHistoryNotesCellView.class.getSimpleName();
    private UserWorkoutBlockExercise userWorkoutBlockExercise;

    @PIView
    private TextView notesLabelView;

    public ExerciseHistoryNotesCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_notes_cell);
    }

    @Override
    public void setData(Map<String, Object> data) {
        super.setData(data);
        // The entry must be present, because updateMainUi calls getNotes on it without a check.
        userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        updateMainUi();
    }

    private void updateMainUi() {
        // String concatenation turns null notes into the text "null", so an entry with no notes
        // shows "Notes: null".
        this.notesLabelView.setText("Notes: " + userWorkoutBlockExercise.getNotes());
    }
}
