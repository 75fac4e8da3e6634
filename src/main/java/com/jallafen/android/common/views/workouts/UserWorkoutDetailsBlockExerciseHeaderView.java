/*
 * Renders the header row for one exercise inside a workout block. setData pulls the block, the
 * block exercise and the exercise from the row map, then updateMainUi fills name, bold-prefixed
 * summary and thumbnail and runs four helpers: the thick top separator and block title appear only
 * on the block's first cell, background and separator colours follow the block type, and the caret
 * reflects the "expanded" flag. Taps forward the "tap" sub-map to the selection delegate. Two
 * helpers read the inherited data field directly, so setData must call super first.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.EnumSet;
import java.util.Map;

public class UserWorkoutDetailsBlockExerciseHeaderView extends ItemView {
    private static final String TAG = UserWorkoutDetailsBlockExerciseHeaderView.class.getSimpleName();

    @PIView private TextView blockTitleLabelView;
    @PIView private View fatTopSeparatorView;
    @PIView private TextView nameTextView;
    @PIView private TextView descriptionTextView;
    @PIView private StateImageView mainImageView;
    @PIView private ImageView caretView;

    private UserWorkoutBlock userWorkoutBlock;
    private UserWorkoutBlockExercise userWorkoutBlockExercise;
    private Exercise exercise;

    public UserWorkoutDetailsBlockExerciseHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_block_exercise_header);
    }

    @PIMethod
    private void setupCaretView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here: the row map must carry a "tap" entry by the time
                // the button is tapped.
                Map<String, String> map = (Map<String, String>)data.get("tap");
                String action = map.get("action");
                String objectType = map.get("type");
                String value = map.get("value");
                notifySelectionDelegate(action, objectType, value);
            }
        });
    }

    @Override
    public void setData(Map data) {
        // Must come first: updateBlockStateUi and updateCaretUi read the inherited data field, not
        // the argument.
        super.setData(data);
        userWorkoutBlock = (UserWorkoutBlock)data.get("userWorkoutBlock");
        userWorkoutBlockExercise = (UserWorkoutBlockExercise)data.get("userWorkoutBlockExercise");
        exercise = (Exercise)data.get("exercise");
        updateMainUi();
    }

    private void updateMainUi() {
        nameTextView.setText(userWorkoutBlockExercise.getName());
        String exSummary = userWorkoutBlockExercise.exerciseSummary();
        // The bold span covers the text before the first colon, e.g. "3 sets: 10 reps" bolds "3
        // sets"; the summary must contain a colon, since indexOf returns -1 without one and
        // setSpan rejects a negative end.
        int colonPos = exSummary.indexOf(":");
        SpannableString str = new SpannableString(exSummary);
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, colonPos, 0);
        descriptionTextView.setText(str);

        // A null or empty thumbnail falls back to the default drawable; the "exercise" entry
        // itself must be non-null.
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) mainImageView.setImage(exercise.getThumbnail()).load();
        else mainImageView.setImage(R.drawable.default_image_sm).load();

        updateBlockStateUi();
        updateBlockTypeUi();
        updateBlockLabelUi();
        updateCaretUi();
    }

    private void updateBlockStateUi() {
        // Reset to hidden first so the result depends only on the current row, then shown only
        // when both conditions hold.
        fatTopSeparatorView.setVisibility(View.GONE);
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = userWorkoutBlock.blockStates(userWorkoutBlockExercise);
        // This value is unboxed in the condition, so the "workoutHasSpecialBlocks" entry must be
        // present; a missing entry throws NullPointerException.
        Boolean workoutHasSpecialBlocks = (Boolean)data.get("workoutHasSpecialBlocks");
        if (workoutHasSpecialBlocks && blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST)) fatTopSeparatorView.setVisibility(View.VISIBLE);
    }

    private void updateBlockTypeUi() {
        // White background and grey separator apply to any block type other than "superset" or
        // "circuit"; each of those two gets its own background tint and separator colour.
        String mainColorStr = "#FFFFFF";
        String separatorColorStr = "#BBBBBB";
        if (userWorkoutBlock.getBlockType().equals("superset")) {
            mainColorStr = "#E9FAFD";
            separatorColorStr = "#6ED0E4";
        }
        else if (userWorkoutBlock.getBlockType().equals("circuit")) {
            mainColorStr = "#F8FDE9";
            separatorColorStr = "#95B537";
        }
        setBackgroundColor(Color.parseColor(mainColorStr));
        fatTopSeparatorView.setBackgroundColor(Color.parseColor(separatorColorStr));
        // The block title shares the separator colour, so both change together with the block
        // type.
        blockTitleLabelView.setBackgroundColor(Color.parseColor(separatorColorStr));
    }

    private void updateBlockLabelUi() {
        String blockText = userWorkoutBlock.blockSummary();
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = userWorkoutBlock.blockStates(userWorkoutBlockExercise);
        Boolean first = blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        // The label shows only on the block's first cell and only when the summary is non-empty;
        // an empty summary hides it even on the first cell.
        blockTitleLabelView.setVisibility((first && blockText.length()>0)?View.VISIBLE:View.GONE);
        blockTitleLabelView.setText(blockText);
    }
    
    public void updateCaretUi() {
        // Unboxing means "expanded" must be present in the row map; true shows the up caret, false
        // the down caret.
        boolean expanded = (Boolean)data.get("expanded");
        if (expanded) caretView.setImageResource(R.drawable.caret_up_mask);
        else caretView.setImageResource(R.drawable.caret_down_mask);
    }
}
