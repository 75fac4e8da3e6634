/*
 * Shows one alternate exercise that can replace the current one. setData reads the "altExercise"
 * entry and splits its summary into a short lead-in and the rest, which go into two labels beside
 * the name and difficulty label. The use button forwards the action, type and itemId from the
 * "tap" map stored by the latest setData to the selection delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.Map;

public class LogExcerciseAltExerciseCellView extends ItemView
{

    @SuppressWarnings({"unused"})
    private static final String TAG = "LogExcerciseAltExerciseCellView";

    @PIView private TypefacedTextView longDescriptionLabelView;
    @PIView private TypefacedTextView shortDescriptionLabelView;
    @PIView private TypefacedTextView nameLabelView;
    @PIView private TextView difficultyLabelView;

    private AltExercise altExercise;

    public LogExcerciseAltExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate)
    {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context)
    {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_alt_exercise_cell);
    }

    @PIMethod
    private void setupUseButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the value comes from the "itemId" key, and it is sent through
                // getSelectionDelegate().selected directly, not through notifySelectionDelegate.
                Map tap = (Map)data.get("tap");
                String action = (String)tap.get("action");
                String type = (String)tap.get("type");
                String value = (String)tap.get("itemId");

                getSelectionDelegate().selected(action, type, value);
            }
        });
    }

    @Override
    public void setData(Map data)
    {
        super.setData(data);
        this.altExercise = (AltExercise)data.get("altExercise");
        updateUi();
    }

    private void updateUi(){
        String labelString = altExercise.getLabel();
        String nameString = altExercise.getName();
        String descriptionString = altExercise.exerciseSummary();
        // The summary is split at every colon, and limit -1 keeps trailing empty parts. Part 0
        // plus ": " becomes the short text and part 1 the long text; anything after a second colon
        // is dropped. For example, "Tempo: slow down" gives "Tempo: " and " slow down". The
        // summary needs at least one colon for part 1 to exist.
        String shortString = descriptionString.split(":", -1)[0] + ": ";
        String longString = descriptionString.split(":", -1)[1];

        difficultyLabelView.setText(labelString);
        nameLabelView.setText(nameString);
        shortDescriptionLabelView.setText(shortString);
        longDescriptionLabelView.setText(longString);
    }

}
