/*
 * Shows a workout's notes: setData takes the UserWorkout from the "userWorkout" entry and puts its
 * notes into the description label, with no fallback text for empty notes.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class UserWorkoutDetailsNotesCellView extends ItemView {
    private static final String TAG = UserWorkoutDetailsNotesCellView.class.getSimpleName();

    @PIView private TextView descriptionLabelView;

    private UserWorkout userWorkout;

    public UserWorkoutDetailsNotesCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_workout_details_notes_cell);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The "userWorkout" entry must be present, since getNotes is called on it without a null
        // check; null notes leave the label empty.
        userWorkout = (UserWorkout)data.get("userWorkout");
        updateMainUi();
    }

    private void updateMainUi() {
        this.descriptionLabelView.setText(userWorkout.getNotes());
    }
}
