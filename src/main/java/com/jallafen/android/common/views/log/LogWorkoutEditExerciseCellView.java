/*
 * Shows one exercise as a selectable row on the workout edit screen, with its name, summary, star
 * count, a radio button and block colours. setData stores the block index, block form, exercise
 * form and exercise, then redraws. Redrawing reads "selected" and "selectedBlockIndex" from the
 * row map to darken the background. Toggling the radio button writes the new "selected" flag into
 * the row map and redraws before notifying the delegate, so the new highlight shows at once. A tap
 * on the item forwards the "tap" map's action, type and value unchanged.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.utils.ColorUtils;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.EnumSet;
import java.util.Map;

public class LogWorkoutEditExerciseCellView extends ItemView
{
    private static final String TAG = "LogWorkoutEditExerciseCellView";

    private Integer blockIndex;
    private UserWorkoutBlockForm blockForm;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;

    public LogWorkoutEditExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate)
    {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_edit_exercise_cell);
    }

    @Override
    public void setData(Map data)
    {
        super.setData(data);
        // blockIndex must be non-null, because updateBlockTypeUi calls equals on it.
        blockIndex = (Integer) data.get("blockIndex");
        blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        exercise = (Exercise) data.get("exercise");
        updateMainUi();
    }

    @PIView @SuppressWarnings("unused")
    private TextView blockTitleLabelView;

    @PIView @SuppressWarnings("unused")
    private TextView nameTextView;

    @PIView @SuppressWarnings("unused")
    private TextView descriptionTextView;

    @PIView @SuppressWarnings("unused")
    private RatingBar ratingBarView;

    @PIView @SuppressWarnings("unused")
    private ImageView dragButtonView;

    @PIView @SuppressWarnings("unused")
    private RadioButton radioButtonView;

    @PIView @SuppressWarnings("unused")
    private View fatTopSeparatorView;

    @PIMethod
    private void setupRatingBarView(RatingBar ratingBar)
    {
        // The star tinting is skipped when the progress drawable is missing, is not a
        // LayerDrawable, or lacks a background or progress layer. The rating bar then keeps its
        // default look.
        if (ratingBar.getProgressDrawable() == null)
        {
            return;
        }
        if (!(ratingBar.getProgressDrawable() instanceof LayerDrawable))
        {
            return;
        }

        LayerDrawable starDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
        Drawable off = starDrawable.findDrawableByLayerId(android.R.id.background);
        Drawable on = starDrawable.findDrawableByLayerId(android.R.id.progress);

        if (off == null)
        {
            return;
        }

        if (on == null)
        {
            return;
        }

        int onColor = getResources().getColor(R.color.star_rating_on_color);
        int offColor = getResources().getColor(R.color.star_rating_off_color);

        // The background layer draws the empty stars and the progress layer draws the filled ones.
        // Each gets its own colour with SRC_ATOP.
        off.setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
        on.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
    }

    @PIMethod
    private void onClickRadioButtonTriggerView()
    {
        // The new value is the opposite of the current checked state. It is written to the row map
        // before updateMainUi so the redraw uses it.
        Boolean newValue = !radioButtonView.isChecked();
        data.put("selected", newValue);
        updateMainUi();

        Map params = (Map) data.get("toggle");
        String action = (String) params.get("action");
        String type = (String) params.get("type");
        String value = (String) params.get("value");

        String newValueString = newValue ? "true" : "false";
        // The toggle value carries the new state. For example, a value of "12" turned on is sent
        // as "12:true".
        value = value + ":" + newValueString;

        notifySelectionDelegate(action, type, value);
    }

    @PIMethod
    private void onClickItemButtonView()
    {
        Map params = (Map) data.get("tap");
        String action = (String) params.get("action");
        String type = (String) params.get("type");
        String value = (String) params.get("value");
        notifySelectionDelegate(action, type, value);
    }

    private void updateMainUi()
    {
        // A missing "selected" entry counts as unselected.
        Boolean isSelected = (Boolean) data.get("selected");
        if (isSelected == null)
        {
            isSelected = false;
        }

        radioButtonView.setChecked(isSelected);

        nameTextView.setText(exercise.getName());
        descriptionTextView.setText(exercise.exerciseSummary());
        // setNumStars sets how many stars are drawn, so the exercise rating decides the number of
        // stars.
        ratingBarView.setNumStars(exercise.getRating());
        updateBlockStateUi();
        updateBlockTypeUi();
        updateBlockLabelUi();
    }

    private void updateBlockStateUi()
    {
        // hide top view by default
        fatTopSeparatorView.setVisibility(View.GONE);

        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = blockForm.blockStates(exerciseForm);

        Boolean workoutHasSpecialBlocks = (Boolean) data.get("workoutHasSpecialBlocks");
        // As in the other cell, "workoutHasSpecialBlocks" must be in the row map, because it is
        // unboxed here.
        if (workoutHasSpecialBlocks && blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST))
        {
            fatTopSeparatorView.setVisibility(View.VISIBLE);
        }
    }

    private void updateBlockTypeUi()
    {
        String normalBackgroundColorString = "#FFFFFF";
        String normalAccentColorString = "#BBBBBB";
        String supersetBackgroundColorString = "#E9FAFD";
        String supersetAccentColorString = "#6ED0E4";
        String circuitBackgroundColorString = "#F8FDE9";
        String circuitAccentColorString = "#95B537";

        int backgroundColor = Color.parseColor(normalBackgroundColorString);
        int accentColor = Color.parseColor(normalAccentColorString);

        if (blockForm.getBlockType().equals("superset"))
        {
            backgroundColor = Color.parseColor(supersetBackgroundColorString);
            accentColor = Color.parseColor(supersetAccentColorString);
        }
        else if (blockForm.getBlockType().equals("circuit"))
        {
            backgroundColor = Color.parseColor(circuitBackgroundColorString);
            accentColor = Color.parseColor(circuitAccentColorString);
        }

        // The block is selected only when "selectedBlockIndex" holds an Integer equal to this
        // row's blockIndex. A missing key gives false.
        Boolean isBlockSelected = blockIndex.equals(data.get("selectedBlockIndex"));
        // equals on a Boolean gives false for null or for any other type, so only a stored true
        // counts as selected.
        Boolean isExerciseSelected = new Boolean(true).equals(data.get("selected"));
        // A selected block takes precedence over a selected exercise and darkens by delta 63
        // rather than 12. For example, a selected circuit row starts from F8FDE9 and gets the
        // stronger shade.
        if (isBlockSelected)
        {
            backgroundColor = ColorUtils.darkerColorWithDelta(backgroundColor, 63.0f);
        }
        else if (isExerciseSelected)
        {
            backgroundColor = ColorUtils.darkerColorWithDelta(backgroundColor, 12.0f);
        }

        setBackgroundColor(backgroundColor);
        // Selection changes only the background. The separator and the label keep the block's
        // accent colour.
        fatTopSeparatorView.setBackgroundColor(accentColor);
        blockTitleLabelView.setBackgroundColor(accentColor);
    }

    private void updateBlockLabelUi()
    {
        String summary = blockForm.blockSummary();
        Boolean shouldShow = blockForm.blockStates(exerciseForm).contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);

        shouldShow = shouldShow && summary.length() > 0;
        // INVISIBLE, unlike GONE, keeps the label's space, so rows stay aligned whether or not the
        // label shows.
        blockTitleLabelView.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
        blockTitleLabelView.setText(summary);

        // The name's top margin is 15dp when the label shows and 10dp otherwise, with 4dp left,
        // 10dp right and 0 bottom. The cast needs the name view's parent to be a LinearLayout.
        Integer blockTitleLabelMargin = shouldShow ? DeviceInfo.dp(15) : DeviceInfo.dp(10);
        LinearLayout.LayoutParams nameTextViewLayoutParams = (LinearLayout.LayoutParams) nameTextView.getLayoutParams();
        nameTextViewLayoutParams.setMargins(DeviceInfo.dp(4), blockTitleLabelMargin, DeviceInfo.dp(10), 0);
        nameTextView.setLayoutParams(nameTextViewLayoutParams);
    }
}
