/*
 * Renders the summary row for one exercise in a block: setData reads the block and block exercise
 * from the row map, and updateMainUi fills the exercise summary, points, calories and notes, then
 * colours the background by block type. The points label is hidden once in setupUI yet still
 * receives text on each update. No tap handling is attached.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class UserWorkoutDetailsBlockExerciseSummaryCellView extends ItemView {
    private static final String TAG = UserWorkoutDetailsBlockExerciseSummaryCellView.class.getSimpleName();

    @PIView private TextView summaryLabelView;
    @PIView private TextView pointsLabelView;
    @PIView private TextView caloriesLabelView;
    @PIView private TextView notesLabelView;

    private UserWorkoutBlock userWorkoutBlock;
    private UserWorkoutBlockExercise userWorkoutBlockExercise;

    public UserWorkoutDetailsBlockExerciseSummaryCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_summary_cell);
        // INVISIBLE keeps the label's space, so the other labels hold their positions.
        pointsLabelView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        userWorkoutBlock = (UserWorkoutBlock)data.get("userWorkoutBlock");
        userWorkoutBlockExercise = (UserWorkoutBlockExercise)data.get("userWorkoutBlockExercise");
        updateMainUi();
    }

    private void updateMainUi() {
        summaryLabelView.setText(userWorkoutBlockExercise.exerciseSummary());
        // Wraps the points text, e.g. a points summary of "20" shows as "(+20)".
        pointsLabelView.setText("(+" + userWorkoutBlockExercise.pointsSummary() + ")");
        caloriesLabelView.setText(userWorkoutBlockExercise.caloriesSummary());
        // Null and empty notes both fall back to the "No Notes" text.
        if (userWorkoutBlockExercise.getNotes() != null && userWorkoutBlockExercise.getNotes().length() > 0) notesLabelView.setText(userWorkoutBlockExercise.getNotes());
        else notesLabelView.setText("No Notes");
        updateBlockTypeUi();
    }

    private void updateBlockTypeUi() {
        // White by default; "superset" and "circuit" blocks get the same tints the header and set
        // rows use, so all rows of a block share one background.
        String mainColorStr = "#FFFFFF";
        if (userWorkoutBlock.getBlockType().equals("superset")) {
            mainColorStr = "#E9FAFD";
        }
        else if (userWorkoutBlock.getBlockType().equals("circuit")) {
            mainColorStr = "#F8FDE9";
        }
        setBackgroundColor(Color.parseColor(mainColorStr));
    }
}
