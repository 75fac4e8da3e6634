/*
 * Builds and shows Android alert and progress dialogs, either through DialogOptions and
 * ProgressDialogOptions objects returned inside a DialogWrapper, or through older deprecated
 * string-based helpers that drive AlertDialog.Builder directly. The options-based path shows the
 * dialog first and then applies AlertThemeOptions, falling back to one static default shared by
 * every caller. The deprecated helpers show nothing and return null when the context is unusable,
 * and they replace any null button listener with one that just cancels. Instance overloads mostly
 * delegate to static ones, passing the module's context. A separate fragment-based progress dialog
 * is tracked by the tag "progressDialog", so showing replaces it and closing dismisses it.
 */
package com.lorretor.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.lorretor.android.fragments.ProgressDialogFragment;
import com.lorretor.android.module.FuzzModule;
import com.lorretor.android.views.CheckBoxDialogBuilder;

/**
 * Instance methods get their context from getContext(), inherited from FuzzModule; each static
 * overload takes the context as an argument instead, so it works without a module instance.
 */
public class DialogModule extends FuzzModule {

    /**
     * Shared across all instances and static calls; it stays null until setGlobalThemeOptions
     * runs, and that null is then what the default-theme overloads pass to applyThemeOptions.
     */
    private static AlertThemeOptions DEFAULT_THEME_OPTIONS;

    /**
     * A default to apply to all Alert dialogs shown using this module
     */
    public static void setGlobalThemeOptions(final AlertThemeOptions options) {
        // Only later calls see the new value; dialogs already shown are not re-themed, because
        // nothing here keeps track of them.
        DialogModule.DEFAULT_THEME_OPTIONS = options;
    }

    /**
     * Builds an alert dialog from the options and wraps it in a wrapper
     * that is capable of applying themes
     */
    public static DialogWrapper makeDialog(final Context context, final DialogOptions options) {
        // create() builds the dialog without showing it, so the wrapper comes back unshown and the
        // caller decides when to show it.
        return new DialogWrapper(options.build(context).create());
    }

    public DialogWrapper makeDialog(final DialogOptions options) {
        return new DialogWrapper(options.build(getContext()).create());
    }

    /**
     * Shows the progress dialog and returns it wrapped
     */
    public static DialogWrapper makeProgressDialog(final Context context, final ProgressDialogOptions options) {
        // Per the doc comment above, showProgress has already displayed the dialog, so unlike
        // makeDialog this wrapper holds a visible dialog.
        return new DialogWrapper(options.showProgress(context));
    }

    public DialogWrapper makeProgressDialog(final ProgressDialogOptions options) {
        return new DialogWrapper(options.showProgress(getContext()));
    }

    /**
     * Shows a dialog with the given theme options and returns the wrapper
     */
    public static DialogWrapper showDialog(final Context context, final DialogOptions options, final AlertThemeOptions themeOptions) {
        // show() runs before applyThemeOptions, so theming acts on a dialog whose views were
        // created by showing it.
        final DialogWrapper dlg = makeDialog(context, options);
        dlg.show();
        dlg.applyThemeOptions(themeOptions);
        return dlg;
    }

    /**
     * Shows an alert with the context, and the current global (static) theme options
     */
    public static DialogWrapper showDialog(final Context context, final DialogOptions options) {
        // Passes whatever the static default holds at call time, which may be null if no global
        // options were set.
        return showDialog(context, options, DEFAULT_THEME_OPTIONS);
    }

    public DialogWrapper showDialog(final DialogOptions options, final AlertThemeOptions themeOptions) {
        return showDialog(getContext(), options, themeOptions);
    }

    public DialogWrapper showDialog(final DialogOptions options) {
        // Only this instance overload checks for a missing context; callers must handle a null
        // result, while the other instance overloads pass getContext() straight through.
        if (getContext() != null) {
            return showDialog(getContext(), options, DEFAULT_THEME_OPTIONS);
        }
        return null;
    }

    /**
     * Shows a progress dialog with global theme options
     */
    public static ProgressDialog showProgressDialog(final Context context, final ProgressDialogOptions options) {
        return showProgressDialog(context, options, DEFAULT_THEME_OPTIONS);
    }

    public ProgressDialog showProgressDialog(final ProgressDialogOptions options, final AlertThemeOptions themeOptions) {
        return showProgressDialog(getContext(), options, themeOptions);
    }

    public ProgressDialog showProgressDialog(final ProgressDialogOptions options) {
        return showProgressDialog(getContext(), options, DEFAULT_THEME_OPTIONS);
    }

    public static ProgressDialog showProgressDialog(final Context context, final ProgressDialogOptions options, final AlertThemeOptions themeOptions) {
        // makeProgressDialog has already shown the dialog, so theming here also comes after
        // display, as in showDialog.
        final DialogWrapper dlg = makeProgressDialog(context, options);
        dlg.applyThemeOptions(themeOptions);
        // The cast expects the wrapped dialog to be a ProgressDialog; any other Dialog returned by
        // showProgress would throw ClassCastException here.
        return (ProgressDialog) dlg.getDialog();
    }

    /**
     * Resolves four string resource ids through the context, then uses one listener for both
     * buttons; the listener can tell them apart by its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The returned AlertDialog is discarded, and a null context throws at the
     * first getString.
     */
    public void makeQuestion(final int messageRes, final int titleRes, final int positiveRes, final int negativeRes, final DialogInterface.OnClickListener listener) {
        final Context ctx = getContext();
        makeQuestion(ctx.getString(messageRes), ctx.getString(titleRes), ctx.getString(positiveRes), ctx.getString(negativeRes), listener, listener);
    }

    @Deprecated
    public String getAppName() {
        // labelRes is 0 when the manifest label is a literal string rather than a resource; in
        // that case loadLabel asks the PackageManager for the label text instead.
        final int stringId = getContext().getApplicationInfo().labelRes;
        return stringId != 0 ? getContext().getString(stringId) : getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
    }

    @Deprecated
    public AlertDialog makeDialog(final String message, final DialogInterface.OnClickListener listener) {
        // Uses the app name as the title and a fixed "OK" button label.
        return makeDialog(message, getAppName(), "OK", listener);
    }

    @Deprecated
    public AlertDialog makeDialogWithButton(final String message, final String buttonLabel, final DialogInterface.OnClickListener listener) {
        return makeDialog(message, getAppName(), buttonLabel, listener);
    }

    @Deprecated
    public AlertDialog makeDialog(final String message, final String title, final DialogInterface.OnClickListener listener) {
        return makeDialog(message, title, "OK", listener);
    }


    /**
     * A null listener gives a button that just cancels the dialog
     */
    @Deprecated
    public static AlertDialog makeDialog(final Context context, final String message, final String title, final String positiveButtonText, final DialogInterface.OnClickListener listener) {

        // Shows only for a non-null context; if it is an Activity, that activity must not be
        // finishing. Any other Context, such as an application context, passes this check.
        if (context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing())  ) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle(title)
                    .setPositiveButton(positiveButtonText, listener == null ? new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    } : listener);
            // create() and show() run before returning, so callers receive a dialog that is
            // already on screen; the failed-guard path returns null instead.
            final AlertDialog dlg = builder.create();
            dlg.show();
            return dlg;
        }
        return null;
    }

    @Deprecated
    public AlertDialog makeDialog(final String message, final String title, final String buttonLabel, final DialogInterface.OnClickListener listener) {
        return makeDialog(getContext(), message, title, buttonLabel, listener);
    }

    @Deprecated
    public AlertDialog makeQuestion(final String message, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listener) {
        // The same listener serves both buttons and the app name becomes the title.
        return makeQuestion(message, getAppName(), positiveLabel, negativeLabel, listener, listener);
    }

    @Deprecated
    public AlertDialog makeQuestion(final String message, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        return makeQuestion(message, getAppName(), positiveLabel, negativeLabel, listenerPositive, listenerNegative);
    }

    @Deprecated
    public AlertDialog makeQuestion(final String message, final String title, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listener) {
        return makeQuestion(message, title, positiveLabel, negativeLabel, listener, listener);
    }

    @Deprecated
    public AlertDialog makeQuestion(final String message, final String title, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        return makeQuestion(getContext(), message, title, positiveLabel, negativeLabel, listenerPositive, listenerNegative);
    }

    @Deprecated
    public static AlertDialog makeQuestion(final Context context, final String message, final String title, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        // Same guard as the one-button makeDialog: a non-null context that is not a finishing
        // Activity.
        if (context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing())) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle(title)
                    .setPositiveButton(positiveLabel, listenerPositive == null ? new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    } : listenerPositive)
                    .setNegativeButton(negativeLabel, listenerNegative == null ? new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    } : listenerNegative);
            final AlertDialog dlg = builder.create();
            dlg.show();
            return dlg;
        }
        return null;
    }


    @Deprecated
    public AlertDialog makeQuestion(final String message, final String title, final String positiveLabel, final String negativeLabel, final String neutralLabel, final DialogInterface.OnClickListener listener) {
        // One listener handles all three buttons; the which argument tells positive, negative and
        // neutral apart.
        return makeQuestion(message, title, positiveLabel, negativeLabel, neutralLabel, listener, listener, listener);
    }

    @Deprecated
    public AlertDialog makeQuestion(final String message, final String title, final String positiveLabel, final String negativeLabel, final String neutralLabel, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative, final DialogInterface.OnClickListener listenerNeutral) {
        // Requires the module's context to be an Activity, since it is cast without an instanceof
        // check, unlike the static makeQuestion.
        if ((getContext() != null && !((Activity) getContext()).isFinishing())) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setMessage(message)
                    .setCancelable(true)
                    .setTitle(title)
                    .setPositiveButton(positiveLabel, listenerPositive == null ? new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    } : listenerPositive)
                    .setNegativeButton(negativeLabel, listenerNegative == null ? new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    } : listenerNegative)
                    .setNeutralButton(neutralLabel, listenerNeutral == null ? new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    } : listenerNeutral);
            final AlertDialog dlg = builder.create();
            dlg.show();
            return dlg;
        }
        return null;
    }

    @Deprecated
    public AlertDialog makeCheckBoxQuestion(final String message, final String title, final String checkBoxText, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative, final CheckBoxDialogBuilder.OnCheckedChangeListener listenerCheckbox) {
        // Checks the context here because the static variant it delegates to performs no null or
        // finishing check of its own.
        if (getContext() != null && !((Activity) getContext()).isFinishing()) {
            return makeStaticCheckBoxQuestion(getContext(), message, title, checkBoxText, positiveLabel, negativeLabel, listenerPositive, listenerNegative, listenerCheckbox);
        }
        return null;
    }

    @Deprecated
    public AlertDialog makeCheckBoxQuestion(final String message, final String title, final String checkBoxText, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listener, final CheckBoxDialogBuilder.OnCheckedChangeListener listenerCheckbox) {
        return makeCheckBoxQuestion(message, title, checkBoxText, positiveLabel, negativeLabel, listener, listener, listenerCheckbox);
    }

    @Deprecated
    public static AlertDialog makeStaticCheckBoxQuestion(final Context context, final String message, final String title, final String checkBoxText, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative, final CheckBoxDialogBuilder.OnCheckedChangeListener listenerCheckbox) {
        // No guard in this method: callers must pass a usable context, as the instance overload
        // does after its own check.
        final CheckBoxDialogBuilder builder = new CheckBoxDialogBuilder(context);
        builder.setCheckBoxText(checkBoxText).setOnCheckedChangeListener(listenerCheckbox)
                .setMessage(message)
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton(positiveLabel, listenerPositive == null ? new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                } : listenerPositive)
                .setNegativeButton(negativeLabel, listenerNegative == null ? new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                } : listenerNegative);
        final AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }

    @Deprecated
    public static AlertDialog makeStaticCheckBoxQuestion(final Context context, final String message, final String title, final String checkBoxText, final String positiveLabel, final String negativeLabel, final DialogInterface.OnClickListener listener, final CheckBoxDialogBuilder.OnCheckedChangeListener listenerCheckbox) {
        // Reuses one click listener for both buttons; the checkbox listener stays separate.
        return makeStaticCheckBoxQuestion(context, message, title, checkBoxText, positiveLabel, negativeLabel, listener, listener, listenerCheckbox);
    }

    @Deprecated
    public void showProgress(final String message, final boolean cancelable) {
        // Title defaults to the app name, resolved as in getAppName.
        showProgress(getAppName(), message, cancelable);
    }

    @Deprecated
    public void showProgress(final String title, final String message, final boolean cancelable) {
        if (getContext() == null) {
            return;
        }
        // The context must be a FragmentActivity, because dialogs go through its support
        // FragmentManager.
        FragmentTransaction ft = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag("progressDialog");
        // Removing any earlier fragment with the same tag in the same transaction keeps at most
        // one such progress dialog.
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets a back press pop it, which removes the
        // dialog fragment again.
        ft.addToBackStack(null);
        final ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance(title, message, cancelable);
        // DialogFragment.show(ft, tag) adds the fragment under that tag and commits the
        // transaction, so no separate commit is needed.
        newFragment.show(ft, "progressDialog");
    }

    @Deprecated
    public void closeDialogs() {
        if (getContext() == null) {
            return;
        }
        final FragmentTransaction ft = ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
        // Looks up the fragment by the tag showProgress uses; only that progress dialog is closed,
        // not AlertDialogs from the other helpers. The cast holds for the fragments showProgress
        // adds under this tag.
        final DialogFragment prev = (DialogFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag("progressDialog");
        // If nothing carries the tag, for example when showProgress was never called, there is
        // nothing to dismiss.
        if (prev != null) prev.dismiss();
    }


}
