/*
 * Edits the rep count of one logged set. The minus and plus buttons change it by 1 on click and by
 * 10 on long press, and typed text is committed when the field loses focus, after a 150 ms
 * debounce. Each path writes the count into the set form taken from the "setForm" row entry,
 * redraws the field from the form, and notifies the selection delegate with "updated", "field".
 * The buttons never take the count below zero, and typed values are stored only when positive.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileRepsView extends LogExcerciseSetTileView implements View.OnFocusChangeListener,
                                                                                    LongPressGestureRecognizer.LongPressDelegate
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "LogExcerciseSetTileRepsView";

    /**
     * Used only to debounce focus events on the reps field, on the looper of the thread that
     * created the view.
     */
    private Handler debouncer = new Handler();
    @PIView private DSEditText repsFieldView;
    @PIView private ImageButton minusButtonView;
    @PIView private ImageButton plusButtonView;

    public LogExcerciseSetTileRepsView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_reps);
    }

    @PIMethod
    private void setupRepsFieldView(DSEditText repsView){
        EditText editText = repsView.getInputEditText();
        // Only focus changes are watched; typed text is not read until focus leaves the field.
        editText.setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupMinusButtonView(ImageButton button) {
        final Drawable deleteDrawable = button.getDrawable();
        // Buttons without a drawable skip tinting. Otherwise SRC_ATOP keeps the icon's shape and
        // paints it in the fixed color, the same for both buttons.
        if(deleteDrawable != null) {
            deleteDrawable.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
        }
        // Each button gets both a long-press recognizer, which reports this button to
        // onButtonLongPress, and an ordinary click listener.
        button.setOnTouchListener(new LongPressGestureRecognizer(this));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentValue = setForm.getRepNumber();
                // The count is clamped at zero: 1 becomes 0, and 0 stays 0.
                Integer value = Math.max(currentValue - 1, 0);
                setForm.setRepNumber(value);
                populateField();
                notifySelectionDelegate("updated", "field", "");
            }
        });
    }

    @PIMethod
    private void setupPlusButtonView(ImageButton button) {
        final Drawable deleteDrawable = button.getDrawable();
        if(deleteDrawable != null) {
            deleteDrawable.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);
        }
        button.setOnTouchListener(new LongPressGestureRecognizer(this));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentValue = setForm.getRepNumber();
                // The plus path has no upper limit.
                Integer value = currentValue + 1;
                setForm.setRepNumber(value);
                populateField();
                notifySelectionDelegate("updated", "field", "");
            }
        });
    }

    @Override
    public void onButtonLongPress(View button) {
        // Any view other than the minus button counts as plus. For example, a count of 7 becomes
        // max(-3, 0) = 0 on a minus long press and 17 on a plus long press.
        if(button == minusButtonView){
            Integer currentValue = setForm.getRepNumber();
            Integer value = Math.max(currentValue - 10, 0);
            setForm.setRepNumber(value);
        }
        else {
            Integer currentValue = setForm.getRepNumber();
            Integer value = currentValue + 10;
            setForm.setRepNumber(value);
        }
        populateField();
        notifySelectionDelegate("updated", "field", "");
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Pending runs are dropped before posting, so a focus-out quickly followed by a focus-in
        // within 150 ms commits nothing.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            };
        }, 150L);
    }

    private void onFocusChangeDebounced(View v, boolean hasFocus) {
        if (hasFocus){
            return;
        }
        // NumberUtils.toInt returns the default 0 for text that does not parse, so text such as
        // "abc" leaves the stored count unchanged, as "0" does. populateField then shows the
        // stored count again.
        Integer reps = NumberUtils.toInt(StringUtils.stringSanitize(repsFieldView.getInputText()), 0);
        if(reps > 0) {
            setForm.setRepNumber(reps);
        }
        notifySelectionDelegate("updated", "field", "");
        populateField();
    }

    @Override
    public void setData(Map data)
    {
        super.setData(data);
        // This view reads its form from the "setForm" entry itself, after super.setData and before
        // populateField needs it.
        this.setForm = (UserWorkoutBlockExerciseSetForm)data.get("setForm");
        updateUi();
    }

    private void updateUi(){
        populateField();
    }

    private void populateField(){
        Integer reps = setForm.getRepNumber();
        String labelString = "";
        // A form with no count yet is shown as 0.
        if(reps == null){
            reps = 0;
        }

        // Only exactly 1 uses the singular label; 0 and 2 both show "reps".
        if(reps == 1) {
            labelString = "rep";
        }
        else{
            labelString = "reps";
        }

        // Writing only on change keeps the text and cursor steady when the value is already shown.
        if(!repsFieldView.getInputText().equals("" + reps)){
            repsFieldView.setInputText("" + reps);
        }
        if(!repsFieldView.getLabel().equals(labelString)){
            repsFieldView.setLabel(labelString);
        }
    }

}
