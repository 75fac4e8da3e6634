/*
 * Edits the distance of one logged set. Typed text is written to the inherited set form only after
 * focus leaves the field. The field is then rewritten from the form, so it shows the form's
 * formatted value and unit. Focus changes pass through a 150 ms debounce, so only the last change
 * in a burst is handled. Pressing the unit first commits any typed text in the old unit and then
 * switches the unit. Each commit notifies the selection delegate with "updated", "field".
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.utils.ViewUtils;
import com.jallafen.android.common.views.DSEditTextDistance;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.util.Map;

public class LogExcerciseSetTileDistanceView extends LogExcerciseSetTileView implements View.OnFocusChangeListener,
                                                                                        DSEditTextDistance.EditTextDistanceDelegate
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "LogExcerciseSetTileDistanceView";

    /**
     * Used only to debounce focus events; it posts to the looper of the thread that created the
     * view.
     */
    private Handler debouncer = new Handler();

    @PIView private DSEditTextDistance distanceFieldView;
    @PIView private Button editButtonView;

    public LogExcerciseSetTileDistanceView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_distance);
    }

    @PIMethod
    private void setupDistanceFieldView(DSEditTextDistance distanceView){
        EditText editText = distanceView.getInputEditText();
        editText.setOnFocusChangeListener(this);
        distanceView.setEditTextDistanceDelegate(this);
        distanceView.setAsDecimal();
    }

    @PIMethod
    private void setupEditButtonView(Button button){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text means a field left untouched is empty on focus-out. The empty
                // text is not stored, and populateField puts the form's old value back.
                ViewUtils.showKeyboard(v.getContext());
                distanceFieldView.getInputEditText().requestFocus();
                distanceFieldView.getInputEditText().setText("");
            }
        });
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Pending runs are dropped before posting, so if focus leaves and returns within 150 ms,
        // only the final focus-gain run fires and nothing is committed.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            };
        }, 150L);
    }

    private void onFocusChangeDebounced(View v, boolean hasFocus) {
        // only do this stuff on FocusOut
        if (hasFocus){
            return;
        }
        // Empty text after sanitizing leaves the form's distance as it was. Non-empty text is
        // converted by the form from the displayed unit before it is stored.
        String rawDistance = StringUtils.stringSanitize(distanceFieldView.getInputText());
        if(rawDistance.length() > 0) {
            Double _distance = setForm.extractFromDisplayDistance(rawDistance);
            setForm.setDistance(_distance);
        }
        notifySelectionDelegate("updated", "field", "");
        populateField();
    }

    @Override
    public void onDistanceUnitPress(View view) {
        // Calling the debounced handler directly commits the typed text in the current unit before
        // the switch, so it is not read in the new unit. This also notifies the delegate.
        onFocusChangeDebounced(null, false);
        setForm.switchCurrentDistanceUnitType();
        populateField();
    }

    @Override
    public void setData(Map data)
    {
        super.setData(data);
        updateUi();
    }

    private void updateUi(){
        populateField();
    }

    private void populateField(){
        String value = setForm.displayDistanceValue();
        String labelString = setForm.displayDistanceUnit();
        // Text and label are written only when they differ, so refreshing a field that already
        // shows the value does not reset its text or cursor.
        if(!distanceFieldView.getInputText().equals(value)){
            distanceFieldView.setInputText(value);
        }
        if(!distanceFieldView.getLabel().equals(labelString)){
            distanceFieldView.setLabel(labelString);
        }
    }

}
