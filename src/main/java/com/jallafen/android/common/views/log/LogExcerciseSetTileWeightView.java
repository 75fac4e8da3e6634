/*
 * Edits a set's weight through a decimal text field, minus/plus buttons that move by one
 * increment, and long presses that move by ten increments. Every change writes to the shared
 * `setForm` and then re-renders the field with populateField. Button changes also report an
 * "updated"/"field" selection to the delegate. Typed input is committed when the field loses
 * focus, after a 150 ms debounce. Unit conversion between stored and displayed weight is handled
 * by MetricConversionStrategy.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.LongPressGestureRecognizer;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileWeightView extends LogExcerciseSetTileView
        implements View.OnFocusChangeListener, LongPressGestureRecognizer.LongPressDelegate {

    private static final String TAG = LogExcerciseSetTileWeightView.class.getSimpleName();

    /**
     * Holds at most one pending focus callback; each focus change cancels the previous one.
     */
    private Handler debouncer = new Handler();

    @PIView private DSEditText weightFieldView;
    @PIView private ImageButton minusButtonView;
    @PIView private ImageButton plusButtonView;

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_weight);
    }

    public LogExcerciseSetTileWeightView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }





    @PIMethod
    private void setupWeightFieldView(DSEditText view) {
        view.getInputEditText().setOnFocusChangeListener(this);
        // Switches the field to decimal input so fractional weights can be typed.
        view.setAsDecimal();
    }

    @PIMethod
    private void setupMinusButtonView(final ImageButton view) {
        Drawable drawable = view.getDrawable();
        // The icon is tinted with a fixed color only when the button has a drawable.
        if (drawable != null)
            drawable.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);

        // Long presses go to onButtonLongPress, and normal taps to the click listener below.
        view.setOnTouchListener(new LongPressGestureRecognizer(this));
        view.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View buttonView) {
                Double weightIncrement = MetricConversionStrategy.getWeightIncrementValue();
                // Clamped at zero. For example, with an increment of 2.5, a weight of 1.0 becomes
                // max(-1.5, 0) = 0.
                Double newWeight = Math.max(setForm.getWeight() - weightIncrement, 0.00d);
                setForm.setWeight(newWeight);

                populateField();
                notifySelectionDelegate("updated", "field", "");
            }
        });
    }

    @PIMethod
    private void setupPlusButtonView(final ImageButton view) {
        Drawable drawable = view.getDrawable();
        if (drawable != null)
            drawable.setColorFilter(Color.parseColor("#616161"), PorterDuff.Mode.SRC_ATOP);

        view.setOnTouchListener(new LongPressGestureRecognizer(this));
        view.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View buttonView) {
                Double weightIncrement = MetricConversionStrategy.getWeightIncrementValue();
                Double newWeight = setForm.getWeight() + weightIncrement;
                setForm.setWeight(newWeight);

                populateField();
                notifySelectionDelegate("updated", "field", "");
            }
        });
    }



    // Long press delegate methods



    @Override
    public void onButtonLongPress(View view) {
        Double weightIncrement = MetricConversionStrategy.getWeightIncrementValue();
        // Any view other than the minus button is treated as plus. Only these two buttons register
        // this recognizer.
        if (view == minusButtonView) {
            // Ten increments at once, floored at zero. For example, with an increment of 2.5, 20
            // becomes max(20 - 25, 0) = 0.
            Double newWeight = Math.max(setForm.getWeight() -  weightIncrement * 10, 0.00d);
            setForm.setWeight(newWeight);
        }
        else {
            Double newWeight = setForm.getWeight() +  weightIncrement * 10;
            setForm.setWeight(newWeight);
        }

        populateField();
        notifySelectionDelegate("updated", "field", "");
    }




    // Focus methods


    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Only the last focus change within 150 ms is handled.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            }
        }, 150);
    }

    private void onFocusChangeDebounced(View v, boolean hasFocus) {
        if (hasFocus)
            return;

        // Sanitized text is parsed with a default of 0 on failure. A value of zero or below, or
        // unparsable text, leaves the stored weight unchanged, and populateField then restores the
        // field from the form.
        Double weight = NumberUtils.toDouble(StringUtils.stringSanitize(weightFieldView.getInputText()), 0);
        if (weight > 0.0f) {
            // The typed number is converted from the displayed unit before it is stored.
            weight = MetricConversionStrategy.convertDisplayWeightNumber(weight);
            setForm.setWeight(weight);
        }

        notifySelectionDelegate("updated", "field", "");
        // Runs after the notification, so the field always ends up showing the stored weight in
        // its display format.
        populateField();
    }

    // ItemView overrides


    @Override
    public void setData(Map data) {
        super.setData(data);
        // Re-read after super.setData so the field shows this row's form.
        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }

    private void updateUi() {
        populateField();
    }

    private void populateField() {
        String weightValue = "0";
        // A weight of zero or below is shown as a plain "0" rather than going through the display
        // formatter.
        if (setForm.getWeight() > 0.0f)
            weightValue = MetricConversionStrategy.displayWeightValue(setForm.getWeight());

        String weightUnit = MetricConversionStrategy.displayWeightUnit(setForm.getWeight());

        // The text and the label are written only when they differ from what is already shown.
        if (!weightFieldView.getInputText().equals("" + weightValue))
            weightFieldView.setInputText("" + weightValue);

        if (!weightFieldView.getLabel().equals(weightUnit))
            weightFieldView.setLabel(weightUnit);
    }
}
