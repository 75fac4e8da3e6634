/*
 * Shows one exercise inside a plan workout block, with its name, summary, thumbnail and block
 * styling. setData pulls the block, the block exercise and the exercise from the map, then updates
 * the main labels and image. It then applies the block state (top separator), the block type
 * colors and the block title label. Tapping the row sends the action, type and value found in the
 * "tap" submap to the selection delegate.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.EnumSet;
import java.util.Map;

public class PlanWorkoutBlockExerciseCellView extends ItemView {

    private final static String TAG = "PlanWorkoutBlockExerciseCellView";


    @PIView
    private View fatTopSeparatorView;

    @PIView
    private TextView blockTitleLabelView;

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView descriptionTextView;

    @PIView
    private StateImageView mainImageView;

    @PIView
    private ImageView caretView;

    /**
     * These are set on every setData call and must be non-null before the UI update runs, because
     * each update method calls into them.
     */
    private PlanWorkoutBlock planWorkoutBlock;
    private PlanWorkoutBlockExercise planWorkoutBlockExercise;
    private Exercise exercise;

    public PlanWorkoutBlockExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_exercise_cell);
    }

    @PIMethod
    private void setupCaretView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button itemButtonView) {
        itemButtonView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View view) {
                // The map must contain a "tap" map whose "action", "type" and "value" entries are
                // strings. Any entry that is missing is sent as null.
                Map tapData = (Map) data.get("tap");
                String action = (String)tapData.get("action");
                String type = (String)tapData.get("type");
                String value = (String)tapData.get("value");
                notifySelectionDelegate(action, type, value);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setData(Map newData) {
        super.setData(newData);
        // All three models are read from newData before updateMainUi, which depends on each of
        // them.
        planWorkoutBlock = (PlanWorkoutBlock)newData.get("planWorkoutBlock");
        planWorkoutBlockExercise = (PlanWorkoutBlockExercise)newData.get("planWorkoutBlockExercise");
        exercise = (Exercise)newData.get("exercise");
        updateMainUi();
    }

    /**
     *
     * update the label and images based on the data from the model
     */
    private void updateMainUi() {
        nameTextView.setText(planWorkoutBlockExercise.getName());
        descriptionTextView.setText(planWorkoutBlockExercise.exerciseSummary());
        // If the exercise has no thumbnail (null or empty), the bundled default image is loaded
        // instead of a URL.
        if(!StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())){
            mainImageView.setImage(R.drawable.default_image_sm).load();
        }else{
            mainImageView.setImage(exercise.getThumbnail()).load();
        }
        // Block state runs before the block type colors, but both only touch the view properties
        // they set themselves, so the three calls can run in any order.
        updateBlockStateUi();
        updateBlockTypeUi();
        updateBlockLabelUi();
    }

    /**
     *
     * update the views that display the block state (e.g. the separator line)
     */
    private void updateBlockStateUi() {
        // The separator is reset to GONE first so that a previous setData call that showed it does
        // not leave it visible.
        fatTopSeparatorView.setVisibility(View.GONE);
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockState = planWorkoutBlock.blockStates(planWorkoutBlockExercise);
        Boolean planWorkoutHasSpecialBlocks = (Boolean)data.get("planWorkoutHasSpecialBlocks");
        // The separator is shown only on the first exercise of a block, and only if the workout
        // has special blocks. The "planWorkoutHasSpecialBlocks" entry must be a non-null Boolean
        // or the unboxing throws.
        if (planWorkoutHasSpecialBlocks&&blockState.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST)) {
            fatTopSeparatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     *
     * update the views that show the colors for the block type (e.g. circuit will be green)
     */
    private void updateBlockTypeUi() {

        // These defaults are used for any block type other than "superset" or "circuit".
        String backgroundColor = "#FFFFFF";
        String progressBackgroundColor = "#BBBBBB";

        // getBlockType must be non-null, because equals is called on it. The match is exact and
        // case-sensitive, so "Superset" falls through to the defaults.
        if(planWorkoutBlock.getBlockType().equals("superset")) {
            backgroundColor = "#E9FAFD";
            progressBackgroundColor = "#6ED0E4";
        } else if(planWorkoutBlock.getBlockType().equals("circuit")) {
            backgroundColor = "#F8FDE9";
            progressBackgroundColor = "#95B537";
        }

        // Each hex string is parsed into a packed ARGB int. The separator and the title label
        // share the stronger color, and the row uses the lighter one.
        int backgroundColorInt = Color.parseColor(backgroundColor);
        int progressBackgroundColorInt = Color.parseColor(progressBackgroundColor);

        setBackgroundColor(backgroundColorInt);
        fatTopSeparatorView.setBackgroundColor(progressBackgroundColorInt);
        blockTitleLabelView.setBackgroundColor(progressBackgroundColorInt);
    }

    /**
     *
     * update the views that show the block label (e.g. Circuit 1)
     */
    private void updateBlockLabelUi() {
        // The label appears only on a block's first exercise and only when blockSummary is
        // non-empty. For example, an empty summary hides it even on the first cell.
        String blockLabel = planWorkoutBlock.blockSummary();
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockState = planWorkoutBlock.blockStates(planWorkoutBlockExercise);
        Boolean shouldShowTitleLabel = blockState.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        blockTitleLabelView.setVisibility((shouldShowTitleLabel&&(blockLabel.length()>0)) ? View.VISIBLE : View.GONE);
        blockTitleLabelView.setText(blockLabel);
    }
}
