/*
 * Inflates the text row and attaches a watcher that forwards each edit to the delegate; setData
 * raises the settingData flag while it fills the text, hint and line counts from the map, so its
 * own setText does not echo back as a user change.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Text row of the ask form: "value", "hint" and the "lines", "minLines" and "maxLines" of the
 * field come from its map. Typing tells the delegate ("changed", "text", text); filling the field
 * from setData does not.
 */
public class AskTextView extends ItemView {

    @PIView
    private EditText textInputView;

    /**
     * True only inside setData; the watcher reads it to drop edits made by code.
     */
    private boolean settingData = false;

    public AskTextView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_ask_text);
    }

    @PIMethod
    private void setupTextInputView(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingData) {
                    notifySelectionDelegate("changed", "text", s.toString());
                }
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        // Set before setText, because TextView fires its watchers synchronously from within
        // setText.
        settingData = true;
        String value = (String) data.get("value");
        // A missing value clears the field rather than leaving earlier text in it.
        textInputView.setText(value != null ? value : "");
        textInputView.setHint((String) data.get("hint"));
        if (data.get("lines") != null) {
            textInputView.setLines((Integer) data.get("lines"));
        }
        if (data.get("minLines") != null) {
            textInputView.setMinLines((Integer) data.get("minLines"));
        }
        if (data.get("maxLines") != null) {
            textInputView.setMaxLines((Integer) data.get("maxLines"));
        }
        settingData = false;
    }

    /**
     * Reads the live field, so the result includes typed text.
     */
    public String getValue() {
        return textInputView.getText().toString();
    }
}
