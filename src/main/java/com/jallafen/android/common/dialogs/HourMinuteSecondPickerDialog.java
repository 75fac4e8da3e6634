package com.jallafen.android.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;

import java.util.concurrent.TimeUnit;

/**
 * Dialog that picks a duration in hours, minutes and seconds; OK hands the pickers to the listener.
 */
public class HourMinuteSecondPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(HourMinuteSecondView view);
    }

    private final HourMinuteSecondView pickerView;
    private final OnTimeSetListener listener;

    public HourMinuteSecondPickerDialog(Context context, OnTimeSetListener listener) {
        super(context);
        this.listener = listener;

        pickerView = new HourMinuteSecondView(getContext());
        setView(pickerView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    /**
     * Sets the pickers to a duration; whole seconds count, and durations past the last hour show
     * as the longest one the pickers hold.
     */
    public void setTotalTimeMillis(long millis) {
        // Negative durations show as zero. toSeconds truncates, so 1999 ms shows as 1 second.
        long seconds = Math.max(0, TimeUnit.MILLISECONDS.toSeconds(millis));
        // 3725 s gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds.
        long hours = Math.min(seconds / 3600, HourMinuteSecondView.MAX_HOURS);
        long minutes = seconds / 60 % 60;
        // Past the hour cap the pickers show MAX_HOURS:59:59. seconds becomes 59, and 59 % 60
        // stays 59.
        if (seconds / 3600 > HourMinuteSecondView.MAX_HOURS) {
            minutes = 59;
            seconds = 59;
        }
        pickerView.setCurrentHour((int) hours);
        pickerView.setCurrentMinute((int) minutes);
        pickerView.setCurrentSecond((int) (seconds % 60));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, or OK without a listener, reads nothing from the pickers.
        if (which == BUTTON_POSITIVE && listener != null) {
            // A value typed into a picker is taken only once its field loses focus.
            pickerView.clearFocus();
            listener.onTimeSet(pickerView);
        }
    }
}
