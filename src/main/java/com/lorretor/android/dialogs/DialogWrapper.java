package com.lorretor.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

/**
 * Wraps a dialog so theme options can be applied to it once it is shown.
 */
public class DialogWrapper {

    private final Dialog mDialog;

    public DialogWrapper(Dialog dialog) {
        mDialog = dialog;
    }

    public void show() {
        mDialog.show();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    /**
     * Applies the options to the buttons and message of an alert dialog. An AlertDialog only has
     * these views after it has been shown, so call this after show(). Null options, and dialogs
     * that are not alert dialogs, are left as they are.
     */
    public void applyThemeOptions(AlertThemeOptions options) {
        // The button and message lookups below exist only on AlertDialog.
        if (options == null || !(mDialog instanceof AlertDialog)) {
            return;
        }
        AlertDialog dialog = (AlertDialog) mDialog;

        // All three buttons are tried. A null button, such as one the dialog does not have, is
        // skipped.
        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                style(button, options.buttonTextColor, options);
            }
        }

        // android.R.id.message is the framework's message view. It is skipped when absent.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) {
            style(message, options.messageTextColor, options);
        }
    }

    /**
     * Shared by the buttons and the message: only the colour differs, and the typeface is the same
     * for both.
     */
    private static void style(TextView view, int color, AlertThemeOptions options) {
        // 0 means unset, so fully transparent black cannot be chosen as a text colour.
        if (color != 0) {
            view.setTextColor(color);
        }
        if (options.typeface != null) {
            view.setTypeface(options.typeface);
        }
    }
}
