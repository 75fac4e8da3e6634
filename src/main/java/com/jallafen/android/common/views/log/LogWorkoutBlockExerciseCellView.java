/*
 * Shows one exercise of a workout block as a row in a workout log list. The row has the exercise
 * name, a summary, a thumbnail, a completion badge, and block colours and a label. setupUI
 * inflates the layout, and that fills the @PIView fields, which nothing else assigns, so it must
 * run before setData. setData stores the block form, exercise form and exercise from the row map
 * and then redraws the whole row. Taps on the item button and on the swipe delete button pass the
 * action, type and value from the "tap" or "swipe" map to the selection delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.EnumSet;
import java.util.Map;

public class LogWorkoutBlockExerciseCellView extends ItemView
{
    private static final String TAG = "LogWorkoutBlockExerciseCellView";

    private UserWorkoutBlockForm blockForm;
    private UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;

    public LogWorkoutBlockExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate)
    {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        // The view fields used by updateMainUi are only assigned by this inflation, so setData on
        // a row that was not inflated would throw a NullPointerException.
        PowerInflater.inflate(this, context, R.layout.view_log_workout_exercise_cell);
    }

    @PIView @SuppressWarnings("unused")
    private ImageView caretView;

    @PIMethod
    private void setupCaretView(ImageView imageView)
    {
        // Tints the caret with the accessory colour once, when the layout is inflated.
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button)
    {
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The map is read when the tap happens, not when the listener is set up, so it
                // always uses the row map from the latest setData. The row map must hold a "tap"
                // map, or params is null and the get throws.
                Map params = (Map) data.get("tap");
                String action = (String) params.get("action");
                String type = (String) params.get("type");
                String value = (String) params.get("value");
                notifySelectionDelegate(action, type, value);
            }
        });
    }

    @PIMethod
    private void onClickDeleteButtonView()
    {
        // Swipe delete works like the tap button but reads the "swipe" map, which must be present
        // in the row map.
        Map params = (Map) data.get("swipe");
        String action = (String) params.get("action");
        String type = (String) params.get("type");
        String value = (String) params.get("value");
        notifySelectionDelegate(action, type, value);
    }

    @Override
    public void setData(Map data)
    {
        // super.setData runs first so the inherited data map is current before updateBlockStateUi
        // reads "workoutHasSpecialBlocks" from it.
        super.setData(data);
        blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        exercise = (Exercise) data.get("exercise");
        updateMainUi();
    }

    @PIView @SuppressWarnings("unused")
    private TextView blockTitleLabelView;

    @PIView @SuppressWarnings("unused")
    private StateImageView mainImageView;

    @PIView @SuppressWarnings("unused")
    private TextView nameTextView;

    @PIView @SuppressWarnings("unused")
    private TextView descriptionTextView;

    @PIView @SuppressWarnings("unused")
    private ImageView statusImageView;

    @PIView @SuppressWarnings("unused")
    private View statusWrapperView;

    @PIView @SuppressWarnings("unused")
    private View fatTopSeparatorView;

    @PIView @SuppressWarnings("unused")
    private SwipeLayout swipeLayoutView;

    private void updateMainUi()
    {
        nameTextView.setText(exercise.getName());

        String summary;
        // Before the exercise is started, the planned summary is shown when a plan exercise
        // exists. For example, an unstarted exercise with a plan shows the plan's summary, while a
        // started one, or one with no plan, shows the logged form's summary.
        if (!exerciseForm.didStartExercise() && exerciseForm.getPlanWorkoutExercise() != null)
        {
            summary = exerciseForm.getPlanWorkoutExercise().exerciseSummary();
        }
        else
        {
            summary = exerciseForm.exerciseSummary();
        }
        descriptionTextView.setText(summary);

        // An exercise with a null or empty thumbnail falls back to the bundled default image.
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail()))
        {
            mainImageView.setImage(exercise.getThumbnail()).load();
        }
        else
        {
            mainImageView.setImage(R.drawable.default_image_sm).load();
        }

        // NOT_STARTED shows the exclamation badge and COMPLETED shows the checkmark. Any other
        // status hides the badge wrapper with GONE, so it also takes no space.
        if (exerciseForm.formStatus() == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED)
        {
            statusWrapperView.setVisibility(View.VISIBLE);
            statusImageView.setImageDrawable(getExclamationDrawable());
        }
        else if (exerciseForm.formStatus() == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED)
        {
            statusWrapperView.setVisibility(View.VISIBLE);
            statusImageView.setImageDrawable(getCheckmarkDrawable());
        }
        else
        {
            statusWrapperView.setVisibility(View.GONE);
        }

        // The three block helpers run after the exercise fields on every redraw. updateBlockTypeUi
        // colours the separator whose visibility updateBlockStateUi sets, and the label that
        // updateBlockLabelUi sets.
        updateBlockStateUi();
        updateBlockTypeUi();
        updateBlockLabelUi();
    }

    private void updateBlockStateUi()
    {
        // hide top view by default
        fatTopSeparatorView.setVisibility(View.GONE);

        // Asks the block form where this exercise sits inside its block, for example whether it is
        // the FIRST exercise.
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = blockForm.blockStates(exerciseForm);

        Boolean workoutHasSpecialBlocks = (Boolean) data.get("workoutHasSpecialBlocks");
        // The Boolean is unboxed here, so the row map must hold "workoutHasSpecialBlocks". The
        // thick separator appears only above the first exercise of a block, and only in workouts
        // flagged as having special blocks.
        if (workoutHasSpecialBlocks && blockStates.contains(PlanWorkoutBlockExercise.BlockCellState.FIRST))
        {
            fatTopSeparatorView.setVisibility(View.VISIBLE);
        }
    }

    private void updateBlockTypeUi()
    {
        // Any block type other than "superset" or "circuit" keeps white with a grey accent.
        // getBlockType must not be null, because equals is called on it.
        String backgroundHexString = "#FFFFFF";
        String accentHexString = "#BBBBBB";

        if (blockForm.getBlockType().equals("superset"))
        {
            backgroundHexString = "#E9FAFD";
            accentHexString = "#6ED0E4";
        }
        else if (blockForm.getBlockType().equals("circuit"))
        {
            backgroundHexString = "#F8FDE9";
            accentHexString = "#95B537";
        }

        // The background fills the whole row, while the accent colour is shared by the separator
        // and the block label.
        setBackgroundColor(Color.parseColor(backgroundHexString));
        fatTopSeparatorView.setBackgroundColor(Color.parseColor(accentHexString));
        blockTitleLabelView.setBackgroundColor(Color.parseColor(accentHexString));
    }

    private void updateBlockLabelUi()
    {
        String summary = blockForm.blockSummary();
        // The label shows only on a block's FIRST row and only when the summary is not empty. A
        // first row with an empty summary gets GONE.
        Boolean shouldShow = blockForm.blockStates(exerciseForm).contains(PlanWorkoutBlockExercise.BlockCellState.FIRST);

        shouldShow = shouldShow && summary.length() > 0;
        blockTitleLabelView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        // The text is set even when the label is hidden.
        blockTitleLabelView.setText(summary);
    }

    private Drawable getExclamationDrawable()
    {
        // SRC_ATOP keeps the mask's shape and replaces its pixels with the exclamation colour.
        Drawable d = getResources().getDrawable(R.drawable.completion_exclamation_mask);
        d.setColorFilter(getResources().getColor(R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
        return d;
    }

    private Drawable getCheckmarkDrawable()
    {
        Drawable d = getResources().getDrawable(R.drawable.completion_checkmark_mask);
        d.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        return d;
    }
}
