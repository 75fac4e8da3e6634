/*
 * Shows the totals row for one exercise in a history: a summary text, the total points in
 * parentheses, and the total calories. setData reads the entry from the "userWorkoutBlockExercise"
 * key and fills all three labels in updateMainUi.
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

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class ExerciseHistoryTotalCellView extends ItemView {
    private static final String TAG = ExerciseHistoryTotalCellView.class.getSimpleName();
    private UserWorkoutBlockExercise userWorkoutBlockExercise;

    @PIView
    private TextView descriptionLabelView;
    @PIView
    private TextView pointsLabelView;
    @PIView
    private TextView caloriesLabelView;

    public ExerciseHistoryTotalCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_total_cell);
    }

    @Override
    public void setData(Map<String, Object> data) {
        super.setData(data);
        userWorkoutBlockExercise = (UserWorkoutBlockExercise) data.get("userWorkoutBlockExercise");
        updateMainUi();
    }

    private void updateMainUi() {
        this.descriptionLabelView.setText(userWorkoutBlockExercise.exerciseTotalsSummary());

        // Both totals must be non-null: the points are unboxed in the comparison below, and both
        // are handed to NumberFormat.format.
        final Long totalPoints = userWorkoutBlockExercise.getTotalPoints();
        final String totalPointsString = NumberFormat.getNumberInstance(Locale.US).format(totalPoints);
        final String pointsString = (totalPoints > 1) ? "pts" : "pt";
        // The points use the same rule as the set cell, with only values above 1 plural, so 1500
        // gives "(+1,500 pts)" and 1 gives "(+1 pt)".
        this.pointsLabelView.setText("(+" + totalPointsString + " " + pointsString + ")");

        final Long totalCalories = userWorkoutBlockExercise.getTotalCalories();
        // The US locale gives comma grouping, so 2300 becomes "2,300 Calories". The label stays
        // plural even for 1.
        final String totalCaloriesString = NumberFormat.getNumberInstance(Locale.US).format(totalCalories);
        this.caloriesLabelView.setText(totalCaloriesString + " Calories");
    }
}
