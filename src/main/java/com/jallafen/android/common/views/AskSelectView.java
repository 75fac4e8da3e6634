/*
 * Inflates the picker layout from ItemView's constructor, tints its caret and wires its button to
 * the delegate; setData then shows the chosen label, or a placeholder in a lighter colour, and
 * keeps label and value for the getters.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Picker row of the ask form. It shows the chosen option's "label" (or the "hint", then the
 * "prompt", while nothing is chosen) and keeps its "value"; a tap asks the delegate to open the
 * option list.
 */
public class AskSelectView extends ItemView {

    @PIView
    private TextView labelTextView;

    private String label;
    private String value;

    public AskSelectView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        // Called from ItemView's constructor, so labelTextView is bound before any setData.
        PowerInflater.inflate(this, context, R.layout.view_ask_select);
    }

    @PIMethod
    private void setupCaretImageView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delegate receives action "pressed", type "button" and value "recipient", and
                // decides what to open.
                notifySelectionDelegate("pressed", "button", "recipient");
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        label = (String) data.get("label");
        // Both casts throw ClassCastException if the map holds a non-String under these keys;
        // value is kept even when the label is empty.
        value = (String) data.get("value");

        if (label != null && label.length() > 0) {
            labelTextView.setText(label);
            labelTextView.setTextColor(getResources().getColor(R.color.item_view_main_text));
        } else {
            // With no label, a null hint falls back to the prompt: hint null and prompt "Pick one"
            // shows "Pick one" in the sub-text colour.
            String hint = (String) data.get("hint");
            labelTextView.setText(hint != null ? hint : (String) data.get("prompt"));
            labelTextView.setTextColor(getResources().getColor(R.color.item_view_sub_text));
        }
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
