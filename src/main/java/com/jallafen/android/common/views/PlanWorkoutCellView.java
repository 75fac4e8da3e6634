/*
 * A list cell that inflates its layout into itself and shows two texts side by side, a day label
 * and a workout name, both set together through setText.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * A workout of a plan's week: its day label ("Day 1: ") and its name, with a caret to open it.
 */
public class PlanWorkoutCellView extends LinearLayout {

    @PIView
    private TextView dayLabelView;

    @PIView
    private TextView nameLabelView;

    public PlanWorkoutCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public PlanWorkoutCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    /**
     * Both constructors run this, so the labels are bound whether the cell is built in code or
     * from XML; an override must still inflate this layout before setText is called.
     */
    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_workout_cell);
    }

    public void setText(String day, String name) {
        dayLabelView.setText(day);
        nameLabelView.setText(name);
    }
}
