/*
 * Inflates three number pickers side by side and gives them the ranges 0 to 99, 0 to 59 and 0 to
 * 59, each shown with two digits and wrapping past its ends. The getters and setters pass single
 * values straight through, and the caller combines them into a duration.
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Hours, minutes and seconds pickers for a duration.
 */
public class HourMinuteSecondView extends LinearLayout {

    /**
     * With minutes and seconds capped at 59, the largest duration the pickers can hold is
     * 99:59:59.
     */
    public static final int MAX_HOURS = 99;

    @PIView private NumberPicker hmsHourPicker;
    @PIView private NumberPicker hmsMinutePicker;
    @PIView private NumberPicker hmsSecondPicker;

    public HourMinuteSecondView(Context context) {
        super(context);
        setupUI(context);
    }

    public HourMinuteSecondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_hour_minute_second);

        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads single digits with a zero, so 7 shows as 07.
                return String.format("%02d", value);
            }
        };
        setup(hmsHourPicker, MAX_HOURS, twoDigits);
        setup(hmsMinutePicker, 59, twoDigits);
        setup(hmsSecondPicker, 59, twoDigits);
    }

    private void setup(NumberPicker picker, int max, NumberPicker.Formatter formatter) {
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(formatter);
        // Wrapping lets 59 step on to 00 and 0 step back to the maximum.
        picker.setWrapSelectorWheel(true);
    }

    /**
     * getValue returns an int that is boxed here, so these getters never return null.
     */
    public Integer getCurrentHour() {
        return hmsHourPicker.getValue();
    }

    public Integer getCurrentMinute() {
        return hmsMinutePicker.getValue();
    }

    public Integer getCurrentSecond() {
        return hmsSecondPicker.getValue();
    }

    /**
     * The Integer is unboxed when passed on, so a null argument throws a NullPointerException; the
     * same holds for the two setters below.
     */
    public void setCurrentHour(Integer hour) {
        hmsHourPicker.setValue(hour);
    }

    public void setCurrentMinute(Integer minute) {
        hmsMinutePicker.setValue(minute);
    }

    public void setCurrentSecond(Integer second) {
        hmsSecondPicker.setValue(second);
    }
}
