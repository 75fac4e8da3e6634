/*
 * Inflates a two-line vertical layout into a press-state layout and exposes setters for each
 * line's text, color and size. A flag set through setPressStateDisabled is checked inside the
 * setPressed override, so the pressed look can be switched off while the view still takes touches.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateLinearLayout;
import com.lorretor.android.widgets.TypefacedTextView;

/**
 * A main text over a smaller sub text, such as a number over its label or a setting over its value.
 */
public class TwoTextView extends PressStateLinearLayout {

    @PIView
    private TypefacedTextView twoTextMainView;

    @PIView
    private TypefacedTextView twoTextSubView;

    /**
     * Read by setPressed on every call; while false, press requests pass through unchanged.
     */
    private boolean pressStateDisabled = false;

    public TwoTextView(Context context) {
        super(context);
        setupUI(context);
    }

    public TwoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public TwoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        // The inflater fills the @PIView fields, so every setter below relies on this having run;
        // each constructor calls it right after super.
        PowerInflater.inflate(this, context, R.layout.view_two_text);
    }

    public void setMainText(String text) {
        twoTextMainView.setText(text);
    }

    public void setSubText(String text) {
        twoTextSubView.setText(text);
    }

    public void setMainTextColor(int color) {
        twoTextMainView.setTextColor(color);
    }

    public void setSubTextColor(int color) {
        twoTextSubView.setTextColor(color);
    }

    /**
     * Sizes in sp.
     */
    public void setTextSizes(int mainSize, int subSize) {
        twoTextMainView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mainSize);
        twoTextSubView.setTextSize(TypedValue.COMPLEX_UNIT_SP, subSize);
    }

    /**
     * Hands out the view itself rather than its text, so callers can change its typeface,
     * visibility or other properties directly.
     */
    public TypefacedTextView getMainText() {
        return twoTextMainView;
    }

    /**
     * A cell that only shows values keeps its look when touched.
     */
    public void setPressStateDisabled(boolean disabled) {
        pressStateDisabled = disabled;
        if (disabled) {
            // Clears a press that is already showing; without this, a cell pressed at the moment
            // it is disabled would stay highlighted.
            setPressed(false);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // While disabled, every request becomes false: setPressed(true) with the flag on passes
        // false to the parent.
        super.setPressed(pressed && !pressStateDisabled);
    }
}
