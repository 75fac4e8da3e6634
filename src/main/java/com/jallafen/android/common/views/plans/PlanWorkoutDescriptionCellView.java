/*
 * Shows the description of a plan workout, with a fixed recommendations heading placed above the
 * workout's own text. setupUI inflates the layout, and setData rebuilds the text from the
 * "workout" entry in the map.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class PlanWorkoutDescriptionCellView extends ItemView {

    private final static String TAG = "PlanWorkoutDescriptionCellView";


    @PIView
    private TextView descriptionTextView;


    public PlanWorkoutDescriptionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_description_cell);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setData(Map newData) {
        super.setData(newData);
        updateUi();
    }

    /**
     *
     * update the label based on the data from the model
     */
    private void updateUi() {

        PlanWorkout planWorkout = (PlanWorkout)data.get("workout");

        // Builds the shown text as the recommendations heading, a line break, one blank line and
        // then the workout description. The "workout" entry must be a non-null PlanWorkout, or
        // getWorkoutDescription throws.
        String summary = "";
        summary += getContext().getString(R.string.plan_recommendations)+"\n";
        summary += "\n";
        summary +=  planWorkout.getWorkoutDescription();

        descriptionTextView.setText(summary);
    }
}
