/*
 * Shows one recorded set in an exercise history: its summary text, the points it earned, and a
 * star that marks a record. setData reads the set from the "userWorkoutBlockExerciseSet" key, then
 * updateMainUi fills all three views at once.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class ExerciseHistorySetCellView extends ItemView {
    private static final String TAG = ExerciseHistorySetCellView.class.getSimpleName();
    private UserWorkoutBlockExerciseSet userWorkoutBlockExerciseSet;

    @PIView
    private TextView descriptionLabelView;
    @PIView
    private TextView pointsLabelView;
    @PIView
    private ImageView setStarImageView;

    public ExerciseHistorySetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_set_cell);
    }

    @Override
    public void setData(Map<String, Object> data) {
        super.setData(data);
        userWorkoutBlockExerciseSet = (UserWorkoutBlockExerciseSet) data.get("userWorkoutBlockExerciseSet");
        updateMainUi();
    }

    private void updateMainUi() {
        this.descriptionLabelView.setText(userWorkoutBlockExerciseSet.setSummary());

        // totalPoints must not be null: the comparison below unboxes it.
        final Long totalPoints = userWorkoutBlockExerciseSet.getTotalPoints();
        // Locale.US fixes the grouping separator whatever the device locale, so 1234 is formatted
        // as "1,234".
        final String totalPointsString = NumberFormat.getNumberInstance(Locale.US).format(totalPoints);
        // Only values above 1 are plural: 2 gives "pts", while 1 and 0 both give "pt", so 1234
        // shows as "+1,234 pts".
        final String pointsString = (totalPoints > 1) ? "pts" : "pt";

        this.pointsLabelView.setText("+" + totalPointsString + " " + pointsString);

        // A site record takes precedence over a personal record, and each is tinted with its own
        // color. INVISIBLE, unlike GONE, keeps the star's space, so rows with and without a star
        // keep the same layout.
        if (userWorkoutBlockExerciseSet.getSr() == true) {
            this.setStarImageView.setVisibility(VISIBLE);
            this.setStarImageView.setColorFilter(getResources().getColor(R.color.star_record_site_color));
        } else if (userWorkoutBlockExerciseSet.getPr() == true) {
            this.setStarImageView.setVisibility(VISIBLE);
            this.setStarImageView.setColorFilter(getResources().getColor(R.color.star_record_personal_color));
        } else {
            this.setStarImageView.setVisibility(INVISIBLE);
        }
    }
}
