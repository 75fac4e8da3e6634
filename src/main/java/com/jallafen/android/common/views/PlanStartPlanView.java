package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserPlan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Start form row for one plan the user follows now, with a box to keep it. Each change of the box
 * is reported as ("toggle", "plan", user plan id).
 */
public class PlanStartPlanView extends LinearLayout {

    @PIView
    private TextView nameLabelView;
    @PIView
    private CheckBox keepCheckBoxView;

    private final UserPlan mUserPlan;
    private final ScreenDataSourceAdapter.SelectionDelegate mDelegate;

    public PlanStartPlanView(Context context, UserPlan userPlan, Plan workoutPlan, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context);
        // Every toggle reads this plan's id, so userPlan must not be null.
        mUserPlan = userPlan;
        mDelegate = delegate;
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_plan);

        // The plan can be missing from the loaded ones; its id still names the row.
        nameLabelView.setText(workoutPlan != null ? workoutPlan.getName()
                : getResources().getString(R.string.plan_start_unknown_plan, userPlan.getWorkoutPlanId()));
    }

    @PIMethod
    private void onCheckedChangedKeepCheckBoxView(CheckBox checkBox, boolean checked) {
        // Without a delegate the box still flips, but nothing is reported.
        if (mDelegate != null) {
            // Sent on every change, ticking or unticking, without the checked state. The receiver
            // has to flip its own record, and the id goes as a string.
            mDelegate.selected("toggle", "plan", "" + mUserPlan.getUserPlanId());
        }
    }
}
