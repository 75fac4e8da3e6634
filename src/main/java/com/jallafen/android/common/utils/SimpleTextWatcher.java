/*
 * Lets subclasses handle text changes through one method that gets the whole current text as a
 * String; the before and after callbacks do nothing.
 */
package com.jallafen.android.common.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher whose subclasses only get the new text as a String.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Null becomes "", so subclasses never see null.
        onTextChanged(s == null ? "" : s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
