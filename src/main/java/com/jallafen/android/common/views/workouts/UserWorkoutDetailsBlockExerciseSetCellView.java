/*
 * Renders one set row under an exercise: setData reads the block, the set and a separator flag
 * from the row map, then updateMainUi writes the set summary and points text, tints the record
 * icon and colours the background by block type. The points label and record icon are made
 * invisible in setupUI right after inflation, and updateRecordUi sets the icon invisible again, so
 * both receive content without being shown. No tap handling is attached.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class UserWorkoutDetailsBlockExerciseSetCellView extends ItemView {
    private static final String TAG = UserWorkoutDetailsBlockExerciseSetCellView.class.getSimpleName();

    @PIView private View separatorView;
    @PIView private TextView summaryLabelView;
    @PIView private TextView pointsLabelView;
    @PIView private ImageView recordImageView;

    private UserWorkoutBlock userWorkoutBlock;
    private UserWorkoutBlockExerciseSet userWorkoutBlockExerciseSet;
    private Boolean shouldShowSeparator;

    public UserWorkoutDetailsBlockExerciseSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_set_cell);
        // INVISIBLE rather than GONE keeps their space in the layout, so the summary label keeps
        // its position.
        pointsLabelView.setVisibility(View.INVISIBLE);
        recordImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        userWorkoutBlock = (UserWorkoutBlock)data.get("userWorkoutBlock");
        userWorkoutBlockExerciseSet = (UserWorkoutBlockExerciseSet)data.get("userWorkoutBlockExerciseSet");
        // Unboxed in updateMainUi, so the "shouldShowSeparator" entry must be present.
        shouldShowSeparator = (Boolean)data.get("shouldShowSeparator");
        updateMainUi();
    }

    private void updateMainUi() {
        // INVISIBLE keeps the separator's height, so rows with and without a separator stay the
        // same size.
        separatorView.setVisibility(shouldShowSeparator?View.VISIBLE:View.INVISIBLE);
        summaryLabelView.setText(userWorkoutBlockExerciseSet.setSummary());
        // Wraps the points text, e.g. a points summary of "15" shows as "(+15)".
        pointsLabelView.setText("(+" + userWorkoutBlockExerciseSet.pointsSummary() + ")");

        updateRecordUi();
        updateBlockTypeUi();
    }

    private void updateRecordUi() {
        recordImageView.setVisibility(View.INVISIBLE);
        // The site-record colour wins when both flags are set; with neither set, setColorFilter is
        // not called and the earlier tint remains.
        if (userWorkoutBlockExerciseSet.getSr()) {
            recordImageView.setColorFilter(getResources().getColor(R.color.star_record_site_color));
        }
        else if (userWorkoutBlockExerciseSet.getPr()) {
            recordImageView.setColorFilter(getResources().getColor(R.color.star_record_personal_color));
        }
    }

    private void updateBlockTypeUi() {
        // Same mapping as the exercise header: white by default, with a separate tint for
        // "superset" and for "circuit".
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
