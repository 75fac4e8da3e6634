package com.lorretor.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Describes an alert dialog; DialogModule creates the dialog from the builder this returns.
 */
public interface DialogOptions {

    /**
     * Returns a builder with the dialog's contents set; it is neither created nor shown here.
     */
    AlertDialog.Builder build(Context context);
}
