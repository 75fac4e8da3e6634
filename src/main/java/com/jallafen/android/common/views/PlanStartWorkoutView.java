/*
 * Lists the plan's workouts by name in a spinner and maps the chosen position back to a plan
 * workout id. mWorkouts and the adapter's names are built in the same order, so one spinner
 * position indexes both.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Start form row: the plan workout to begin with, the plan's first one unless another is picked.
 */
public class PlanStartWorkoutView extends LinearLayout {

    @PIView
    private Spinner workoutSpinnerView;

    private final List<PlanWorkout> mWorkouts;

    public PlanStartWorkoutView(Context context, Plan plan) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_workout);

        // A missing list becomes an empty one, so getSelectedWorkoutId can check size without a
        // null test.
        mWorkouts = plan.getWorkouts() == null ? new ArrayList<PlanWorkout>() : plan.getWorkouts();
        List<String> names = new ArrayList<>();
        for (PlanWorkout workout : mWorkouts) {
            names.add(workout.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workoutSpinnerView.setAdapter(adapter);
    }

    /**
     * The chosen plan workout's id, or null when the plan has no workouts.
     */
    public Long getSelectedWorkoutId() {
        int position = workoutSpinnerView.getSelectedItemPosition();
        // An out-of-range position, such as -1 when nothing is selected, falls back to the first
        // workout, and an empty plan gives null. E.g. with three workouts, position 5 returns
        // workout 0's id.
        if (position < 0 || position >= mWorkouts.size()) {
            return mWorkouts.isEmpty() ? null : mWorkouts.get(0).getPlanWorkoutId();
        }
        return mWorkouts.get(position).getPlanWorkoutId();
    }
}
