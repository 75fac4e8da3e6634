package com.lorretor.android.dialogs;

import android.graphics.Typeface;

/**
 * Look of the alert dialogs DialogModule shows. A value left at its default (0 or null) keeps
 * the dialog's own look.
 */
public class AlertThemeOptions {

    /**
     * Text colour of the dialog's buttons.
     */
    public int buttonTextColor;

    /**
     * Text colour of the dialog's message.
     */
    public int messageTextColor;

    /**
     * Typeface of the dialog's buttons and message.
     */
    public Typeface typeface;

    /**
     * Every option starts unset, with colours 0 and typeface null, so a new instance changes
     * nothing.
     */
    public AlertThemeOptions() {
    }
}
