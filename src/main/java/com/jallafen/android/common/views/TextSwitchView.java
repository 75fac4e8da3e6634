package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * A setting row: a label and its on/off switch. The listener hears the switch itself.
 */
public class TextSwitchView extends LinearLayout {

    /**
     * Filled by PowerInflater.inflate in setupUI. Every constructor calls setupUI, so both fields
     * are set before any setter can run.
     */
    @PIView
    private TextView textSwitchTextView;

    @PIView
    private Switch textSwitchSwitchView;

    public TextSwitchView(Context context) {
        super(context);
        setupUI(context);
    }

    public TextSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public TextSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_text_switch);
        // Every row's switch has the same id, so a restored view state would give all rows the
        // state saved last (and fire their listeners); the owner sets each state itself.
        textSwitchSwitchView.setSaveEnabled(false);
    }

    public void setText(String text) {
        textSwitchTextView.setText(text);
    }

    /**
     * The listener fires for this call too, so an owner setting the state from code hears its own
     * change.
     */
    public void setChecked(boolean checked) {
        textSwitchSwitchView.setChecked(checked);
    }

    public boolean isChecked() {
        return textSwitchSwitchView.isChecked();
    }

    /**
     * The listener goes on the switch itself, so it gets the switch, not this row, as its button.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        textSwitchSwitchView.setOnCheckedChangeListener(listener);
    }
}
