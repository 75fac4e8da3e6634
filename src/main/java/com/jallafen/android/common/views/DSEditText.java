package com.jallafen.android.common.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * A numeric input with its unit label beside it, such as "12" and "reps". A subclass layout binds
 * the same two ids, or nests a DSEditText whose input and label then serve it.
 */
public class DSEditText extends LinearLayout {

    /**
     * Bound by id rather than by field name, so a subclass layout must reuse these ids.
     */
    @PIView(id = R.id.dsEditTextInputView)
    protected EditText input;

    @PIView(id = R.id.dsEditTextLabelView)
    private TextView label;

    public DSEditText(Context context) {
        super(context);
        setupUI(context);
    }

    public DSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public DSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // Runs from every constructor; an override in a subclass runs before the subclass's own
        // field initialisers.
        PowerInflater.inflate(this, context, R.layout.view_ds_edit_text);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public EditText getInputEditText() {
        return input;
    }

    public String getInputText() {
        return input.getText().toString();
    }

    public void setInputText(String text) {
        input.setText(text);
    }

    public TextView getLabel() {
        return label;
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    /**
     * Takes decimals as well as whole numbers, e.g. a weight of 72.5.
     */
    public void setAsDecimal() {
        // Replaces the whole input type, dropping flags set earlier; without the signed flag
        // negative numbers cannot be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        // Only the input field is watched, not the label.
        input.addTextChangedListener(watcher);
    }
}
