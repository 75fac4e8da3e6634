/*
 * Shows one warning above the user's current plans, built once from the plan's name through the
 * i18n formatter; it takes no input and reports nothing.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Start form row above the user's current plans: starting this plan stops those not kept.
 */
public class PlanStartWarningView extends LinearLayout {

    @PIView
    private TextView warningLabelView;

    public PlanStartWarningView(Context context, Plan plan) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_warning);
        // The plan's name fills %s and the formatter resolves the %{...} placeholder in the same
        // call; the text is not refreshed if the plan changes later.
        warningLabelView.setText(Settings.getInstance().getI18n().format(
                "Starting %s stops your other %{workout plan.other}. Tick the ones to keep.", plan.getName()));
    }
}
