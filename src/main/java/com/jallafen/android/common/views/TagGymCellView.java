package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Row of the gym picker: the gym's text and a check box marking the chosen gym. The check box
 * takes no touches, so taps reach the list.
 */
public class TagGymCellView extends LinearLayout {

    @PIView
    private TextView gymTextView;

    @PIView
    private CheckBox gymCheckBox;

    public TagGymCellView(Context context) {
        super(context);
        setupUI(context);
    }

    public TagGymCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    /**
     * Runs from the constructors, so an override runs before a subclass's own fields are set.
     */
    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_tag_gym_cell);
    }

    public void setText(String text) {
        gymTextView.setText(text);
    }

    public void setChecked(boolean checked) {
        // Sets the state even while the box is hidden; it shows again when the box is made
        // visible.
        gymCheckBox.setChecked(checked);
    }

    public void setCheckboxVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the box's space, so the text lines up in rows with and
        // without a box.
        gymCheckBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
