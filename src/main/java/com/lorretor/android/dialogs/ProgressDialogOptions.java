package com.lorretor.android.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Describes a progress dialog.
 */
public interface ProgressDialogOptions {

    /**
     * Creates the progress dialog and shows it before returning it.
     */
    ProgressDialog showProgress(Context context);
}
