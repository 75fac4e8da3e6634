package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * One option of a plan filter group: its name and a check mark. The list's child click toggles
 * it, so the check box itself takes no touches.
 */
public class PlansFilterCellView extends LinearLayout {

    @PIView
    private TextView filterNameView;

    @PIView
    private CheckBox filterCheckBoxView;

    public PlansFilterCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public PlansFilterCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    /**
     * Runs from the constructors, so an override runs before a subclass's own fields are set.
     */
    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_plans_filter_cell);
    }

    public void setText(String text) {
        filterNameView.setText(text);
    }

    public void setChecked(boolean checked) {
        // Only shows the state passed in; nothing in this view changes it on a touch.
        filterCheckBoxView.setChecked(checked);
    }

    public boolean isChecked() {
        // Returns the mark as last set, whether by setChecked or by the box itself.
        return filterCheckBoxView.isChecked();
    }
}
