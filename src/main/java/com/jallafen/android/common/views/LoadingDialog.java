package com.jallafen.android.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.android.common.R;

/**
 * Progress dialog of a request: show() spins beside the message; dismiss() then shows the final
 * message for a moment before closing, showError() shows the error the same way, and
 * dismissSuper() closes at once. A request that outlasts the time-out closes the dialog.
 */
public class LoadingDialog extends Dialog {

    /** How long the final or error message stays up. */
    private static final int RESULT_DISPLAY_MS = 1500;
    /** The requests' own default time-out. */
    private static final int DEFAULT_TIME_OUT_MS = 15000;

    private final TextView messageView;
    private final ProgressBar progressView;

    private String message;
    private String finalMessage;
    private int timeOut = DEFAULT_TIME_OUT_MS;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            dismissSuper();
        }
    };

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_loading_dialog);
        // Back cannot close it; only dismiss, showError, dismissSuper or the time-out do.
        setCancelable(false);
        messageView = (TextView) findViewById(R.id.loadingDialogMessageView);
        progressView = (ProgressBar) findViewById(R.id.loadingDialogProgressView);
    }

    public LoadingDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public LoadingDialog setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
        return this;
    }

    /**
     * @param timeOut milliseconds; 0 or less waits for ever
     */
    public LoadingDialog setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    @Override
    public void show() {
        // A repeated show() restarts the time-out instead of keeping the old one.
        handler.removeCallbacks(closer);
        progressView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        super.show();
        // The time-out closes through dismissSuper, so no final message is shown.
        if (timeOut > 0) {
            handler.postDelayed(closer, timeOut);
        }
    }

    /**
     * Shows the final message, if there is one, before closing.
     */
    @Override
    public void dismiss() {
        // With no final message, dismiss acts like dismissSuper.
        if (finalMessage == null) {
            dismissSuper();
            return;
        }
        showResult(finalMessage);
    }

    public void showError(String error) {
        showResult(error);
    }

    /**
     * Closes the dialog now, without the final message.
     */
    public void dismissSuper() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Requests may resolve on a background thread.
            handler.post(closer);
            return;
        }
        // Cancels a pending time-out or result close, so neither runs after the dialog is gone.
        handler.removeCallbacks(closer);
        // Closing an already closed dialog does nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    private void showResult(final String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Views may only be touched on the main thread, so the call is re-posted there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showResult(text);
                }
            });
            return;
        }
        // A dialog already closed, e.g. by the time-out, shows no result.
        if (!isShowing()) {
            return;
        }
        // Swaps the request time-out for the result delay: the dialog closes 1.5 s after the
        // message appears.
        handler.removeCallbacks(closer);
        progressView.setVisibility(View.GONE);
        messageView.setText(text);
        handler.postDelayed(closer, RESULT_DISPLAY_MS);
    }
}
