/*
 * Holds the start form's submit button. Its label comes from the i18n formatter of the Settings
 * singleton rather than a layout string. A click, routed here by PowerInflater, is passed to the
 * delegate as one fixed triple, so the receiver tells it apart from other rows' events by those
 * three strings.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.services.Settings;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Last row of the start form: its button reports ("pressed", "button", "submit").
 */
public class PlanStartSubmitView extends LinearLayout {

    @PIView
    private Button submitButtonView;

    private final ScreenDataSourceAdapter.SelectionDelegate mDelegate;

    public PlanStartSubmitView(Context context, Plan plan, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context);
        mDelegate = delegate;
        setOrientation(LinearLayout.VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_submit);
        // The %{...} placeholder is resolved by the formatter at construction, so the label
        // follows that formatter's wording at that moment.
        submitButtonView.setText(Settings.getInstance().getI18n().format("Start %{workout plan.one}"));
    }

    @PIMethod
    private void onClickSubmitButtonView(Button button) {
        // With no delegate the click is dropped.
        if (mDelegate != null) {
            mDelegate.selected("pressed", "button", "submit");
        }
    }
}
