/*
 * Displays one workout-type choice row with a title, a subtitle and an optional caret, all read
 * from the row's data map. Tapping the row's button reports ("view", "type", <choice name>) to the
 * selection delegate. setupUI inflates the layout. setData must run before a tap, because the
 * click handler reads the same map.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogWorkoutTypesTypeCellView extends ItemView {

    /**
     * The tap handler turns a constant into text with choice+"", which gives its name, for example
     * FavoriteWorkout becomes "FavoriteWorkout".
     */
    public enum WorkoutTypeChoice {
        ScheduledWorkout,CustomWorkout,CurrentPlanWorkout,FavoriteWorkout,RecentWorkout
    }
    private static final String TAG = "PlansPlanCellView";


    @PIView
    private TextView nameTextView;

    @PIView
    private TextView descriptionTextView;

    @PIView
    private ImageView caretView;

    public LogWorkoutTypesTypeCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_workout_types_type_cell);
    }

    @PIMethod
    private void setupCaretView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button itemButtonView) {
        itemButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "id" entry must be a WorkoutTypeChoice or the cast throws; if the entry is
                // missing, the value sent is the string "null".
                WorkoutTypeChoice choice = (WorkoutTypeChoice) data.get("id");
                notifySelectionDelegate("view", "type", choice+"");
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(Map newData) {
        super.setData(newData);
        updateUi();
    }

    private void updateUi() {

        // get the data title and subtitle
        String title = (String) data.get("title");
        String subtitle = (String) data.get("subtitle");
        // The map must hold a Boolean under "showArrow", because a missing entry would throw when
        // the if statement unboxes it.
        Boolean showArrow = (Boolean) data.get("showArrow");

        nameTextView.setText(title);
        descriptionTextView.setText(subtitle);

        if (showArrow){
            caretView.setVisibility(View.VISIBLE);
        }else{
            // GONE, unlike INVISIBLE, also gives the caret's space back to the text beside it.
            caretView.setVisibility(View.GONE);
        }
    }
}
