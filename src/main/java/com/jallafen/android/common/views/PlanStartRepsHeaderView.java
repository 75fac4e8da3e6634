/*
 * Shows a fixed message for the rep max section, with the plan's name filled into a string
 * resource; nothing is read back from this row.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Start form row above the rep max fields: why the plan asks for them.
 */
public class PlanStartRepsHeaderView extends LinearLayout {

    @PIView
    private TextView messageLabelView;

    public PlanStartRepsHeaderView(Context context, Plan plan) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reps_header);
        // Set once here after inflate binds the label; a later change to the plan's name is not
        // shown.
        messageLabelView.setText(getResources().getString(R.string.plan_start_reps_message, plan.getName()));
    }
}
