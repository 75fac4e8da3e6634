/*
 * Inflates a single switch and exposes its state for the start form; the plan passed in is not
 * read.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Start form row: whether the server should send reminders of the plan's workouts.
 */
public class PlanStartReminderView extends LinearLayout {

    @PIView
    private CompoundButton reminderSwitchView;

    public PlanStartReminderView(Context context, Plan plan) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        // Binds reminderSwitchView, which getSelection reads.
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reminder);
    }

    /**
     * Boxed from the switch's boolean, so the result is never null even though the type allows it.
     */
    public Boolean getSelection() {
        return reminderSwitchView.isChecked();
    }
}
