/*
 * Shows a set's logged duration as three hour, minute and second fields, and lets the user change
 * it by typing, by a picker dialog, or with a start/stop stopwatch. Every path writes the total as
 * seconds into the shared `setForm`, then re-renders the fields from that value and reports an
 * "updated"/"field" selection to the delegate. The stopwatch adds measured wall-clock time to the
 * form on each timer tick. Focus changes are debounced through one Handler. Editing a field, or
 * opening the picker, first stops the stopwatch so a tick cannot overwrite the value being
 * entered.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.timer.HandlerTimer;
import com.jallafen.android.common.utils.timer.TimerCallback;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateButton;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileTimeView extends LogExcerciseSetTileView
        implements View.OnFocusChangeListener {

    private static final String TAG = LogExcerciseSetTileTimeView.class.getSimpleName();

    /**
     * Holds at most one pending focus callback, because each focus change clears the queue before
     * posting.
     */
    private Handler debouncer = new Handler();

    @PIView private DSEditText hoursFieldView;
    @PIView private DSEditText minutesFieldView;
    @PIView private DSEditText secondsFieldView;
    @PIView private Button startButtonView;

    /**
     * Mirrors whether the stopwatch is running; the start button reads it to decide between
     * start() and stop().
     */
    private boolean isStarted = false;
    private HandlerTimer mTimer = new HandlerTimer();
    /**
     * Wall-clock milliseconds of the last tick, or of start(). Each tick adds only the gap since
     * this value to the form.
     */
    private Long lastTickTime;

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_time);
    }

    public LogExcerciseSetTileTimeView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }



    @PIMethod
    private void setupSecondsFieldView(DSEditText view) {
        // All three fields register this view as focus listener on their inner EditText, so a blur
        // on any of them commits the whole time.
        view.getInputEditText().setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupMinutesFieldView(DSEditText view) {
        view.getInputEditText().setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupHoursFieldView(DSEditText view) {
        view.getInputEditText().setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupEditButtonView(Button view) {
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View buttonView) {
                // Stops the stopwatch before the dialog opens, so ticks cannot change the form
                // while a value is being picked.
                stop();

                HourMinuteSecondPickerDialog dialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(HourMinuteSecondView view) {
                        Integer hours = view.getCurrentHour();
                        Integer minutes = view.getCurrentMinute();
                        Integer seconds = view.getCurrentSecond();

                        // Worked example: 1 h 2 min 5 s gives 5 + 120 + 3600 = 3725 seconds.
                        Integer totalTimeSeconds = seconds + minutes * 60 + hours * 60 * 60;
                        setForm.setTime(totalTimeSeconds);

                        secondsFieldView.setInputText(String.format("%02d", seconds));
                        minutesFieldView.setInputText(String.format("%02d", minutes));
                        hoursFieldView.setInputText(String.format("%02d", hours));

                        notifySelectionDelegate("updated", "field", "");
                    }
                });
                // The dialog takes milliseconds. The stored seconds are truncated to a whole
                // number first, so 12.7 s becomes 12000 ms.
                dialog.setTotalTimeMillis((new Double(setForm.getTime())).intValue()*1000);
                dialog.setTitle(getContext().getString(R.string.alert_pick_time));
                dialog.show();
            }
        });
    }

    @PIMethod
    private void onClickStartButtonView(PressStateButton view) {
        if (!isStarted) {
            start();
        }
        else {
            stop();
        }
    }


    // Focus methods


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the tick callback as well as stopping the timer; stop() alone leaves the
        // callback attached.
        mTimer.stop();
        mTimer.removeCallback();
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Cancels any focus event still pending, so only the last change within 150 ms is handled.
        // For example, leaving the seconds field and entering the minutes field runs only the
        // "gained focus" branch.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            }
        }, 150);
    }

    private void onFocusChangeDebounced(View v, boolean hasFocus) {
        if (hasFocus) {
            // Gaining focus only stops the stopwatch; nothing is committed until a field loses
            // focus.
            stop();
            return;
        }

        Integer totalSeconds = (new Double(setForm.getTime())).intValue();

        Integer currentDisplaySeconds = totalSeconds % 60;
        Integer currentDisplayMinutes = (totalSeconds / 60) % 60;
        Integer currentDisplayHours = totalSeconds / (60 * 60);

        // If the field that lost focus was left empty, the fields are rewritten from the form's
        // current value and nothing is saved or reported.
        if (((EditText)v).getText().toString().length() < 1) {
            // reset from form to approriate display values...
            if (!secondsFieldView.getInputText().equals(currentDisplaySeconds + "")) {
                secondsFieldView.setInputText(String.format("%02d", currentDisplaySeconds));
            }

            if (!minutesFieldView.getInputText().equals(currentDisplayMinutes + "")) {
                minutesFieldView.setInputText(String.format("%02d", currentDisplayMinutes));
            }

            if (!hoursFieldView.getInputText().equals(currentDisplayHours + "")) {
                hoursFieldView.setInputText(String.format("%02d", currentDisplayHours));
            }
            return;
        }

        // Text that cannot be parsed counts as 0. The values are summed without being normalised,
        // so 75 seconds stays "75" in the seconds field and is stored as 75.
        Integer seconds = NumberUtils.toInt(secondsFieldView.getInputText(), 0);
        Integer minutes = NumberUtils.toInt(minutesFieldView.getInputText(), 0);
        Integer hours = NumberUtils.toInt(hoursFieldView.getInputText(), 0);

        totalSeconds = seconds + minutes * 60 + hours * 60 * 60;
        setForm.setTime(totalSeconds);

        secondsFieldView.setInputText(String.format("%02d", seconds));
        minutesFieldView.setInputText(String.format("%02d", minutes));
        hoursFieldView.setInputText(String.format("%02d", hours));

        notifySelectionDelegate("updated", "field", "");
    }


    // ItemView overrides


    @Override
    public void setData(Map data) {
        // super.setData also assigns setForm and refreshes the base overlay. Here the form is
        // re-read and this class's own fields are rendered.
        super.setData(data);
        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }

    private void updateUi() {
        // Worked example: a total of 3725 seconds displays as hours 3725/3600 = 1, minutes
        // (3725/60)%60 = 2, seconds 3725%60 = 5, shown as "01", "02", "05". Fractional seconds are
        // dropped by intValue.
        Integer totalSeconds = (new Double(setForm.getTime())).intValue();

        Integer currentDisplaySeconds = totalSeconds % 60;
        Integer currentDisplayMinutes = (totalSeconds / 60) % 60;
        Integer currentDisplayHours = totalSeconds / (60 * 60);

        // display from form...
        secondsFieldView.setInputText(String.format("%02d", currentDisplaySeconds));
        minutesFieldView.setInputText(String.format("%02d", currentDisplayMinutes));
        hoursFieldView.setInputText(String.format("%02d", currentDisplayHours));

        secondsFieldView.setLabel("s");
        minutesFieldView.setLabel("m");
        hoursFieldView.setLabel("h");
    }


    // setForm timer methods


    public void start() {
        // Only the first start of a set resets the time to zero and marks it as logged. Later
        // starts resume from the stored time.
        if (!setForm.getDidLogTime()) {
            setForm.setTime(0.0);
            setForm.setDidLogTime(true);
        }

        isStarted = true;
        // Taken before the timer starts, so the first tick measures from this moment.
        lastTickTime = System.currentTimeMillis();

        mTimer.start(500);
        mTimer.setCallback(new TimerCallback() {
            @Override public void onStart() {
            }

            @Override public void onStop() {

            }

            @Override public void onTick() {
                Long now = System.currentTimeMillis();
                Long delta = now - lastTickTime;
                lastTickTime = now;

                // Converts to milliseconds, adds the measured gap and converts back, so the time
                // stays fractional. For example, 12.5 s with a 500 ms gap gives (12500 + 500) /
                // 1000 = 13.0 s. Because the gap is measured, uneven tick timing does not skew the
                // total.
                setForm.setTime((setForm.getTime() * 1000 + delta) / 1000);
                updateUi();
            }
        });

        startButtonView.setText(getResources().getString(R.string.stop));
    }

    private void stop() {
        // The tick callback stays registered; only onDetachedFromWindow removes it.
        isStarted = false;
        mTimer.stop();
        startButtonView.setText(getResources().getString(R.string.start));
    }
}
