/*
 * Lets the user choose a day of the year, a 12-hour time and AM or PM, all held in the single
 * Calendar mCurrentDate. Each picker change is applied as a delta to the scratch calendar
 * mTempDate, so Calendar.add carries overflow into larger fields. The result is copied back, the
 * pickers and switch are refreshed, and the listener is notified. setupUI must run
 * setCurrentLocale first, since it creates both calendars and the month names the day labels use.
 * The getters read mCurrentDate directly, so hour values follow Calendar.HOUR (0 to 11).
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WorkoutTimePicker extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    public interface OnDateTimeChangedListener {
        /**
         * hour is Calendar.HOUR (0 to 11), not the 1 to 12 value the hour picker shows, and
         * dayInYear starts at 1.
         */
        void onDateTimeChanged(WorkoutTimePicker view,
                               int dayInYear, int hour, int minute);
    }

    @PIView private android.widget.NumberPicker dateMonthPicker;
    @PIView private android.widget.NumberPicker hourPicker;
    @PIView private android.widget.NumberPicker minutePicker;
    @PIView private Switch amPmSwitch;
    /**
     * Scratch calendar that the value listener overwrites with mCurrentDate before applying each
     * change.
     */
    private Calendar mTempDate;

    private OnDateTimeChangedListener onDateTimeChangedListener;

    private String[] mShortDayMonths;
    private Locale mCurrentLocale;
    /**
     * Set only through init and read by notifyDateTimeChanged; null means no callback is made.
     */
    private OnDateTimeChangedListener mOnDateTimeChangedListener;
    /**
     * Replaced by setCurrentLocale and setCurrentDate, so other code should not keep a reference
     * to it.
     */
    private Calendar mCurrentDate;
    /**
     * Static, so one formatter and its buffer serve every picker of every instance.
     */
    private static TwoDigitFormatter sTwoDigitFormatter = new TwoDigitFormatter();
    private String[] mShortMonths;
    private int mNumberOfMonths;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Setting AM_PM keeps the 12-hour HOUR value, so 3 AM becomes 3 PM; the pickers show
            // no AM/PM and need no refresh.
            mCurrentDate.set(Calendar.AM_PM, Calendar.PM);
        }
        else {
            mCurrentDate.set(Calendar.AM_PM, Calendar.AM);
        }
        notifyDateTimeChanged();
    }

    static class TwoDigitFormatter implements android.widget.NumberPicker.Formatter {
        final StringBuilder mBuilder = new StringBuilder();

        final Object[] mArgs = new Object[1];

        java.util.Formatter mFmt;

        char mZeroDigit;

        TwoDigitFormatter() {
            final Locale locale = Locale.getDefault();
            init(locale);
        }

        private void init(Locale locale) {
            mFmt = createFormatter(locale);
            mZeroDigit = getZeroDigit(locale);
        }

        public String format(int value) {
            final Locale currentLocale = Locale.getDefault();
            // getZeroDigit returns '0' for every locale, so this comparison is always equal and
            // init does not re-run.
            if (mZeroDigit != getZeroDigit(currentLocale)) {
                init(currentLocale);
            }
            mArgs[0] = value;
            // The Formatter appends to mBuilder, so it is emptied first; otherwise formatting 5
            // then 7 would give "05" and then "0507". With "%02d", 7 gives "07" and 123 gives
            // "123".
            mBuilder.delete(0, mBuilder.length());
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }

        private java.util.Formatter createFormatter(Locale locale) {
            return new java.util.Formatter(mBuilder, locale);
        }

        private static char getZeroDigit(Locale locale) {
            return '0';
        }
    }

    public WorkoutTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context, attrs);
    }

    public WorkoutTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context, attrs);
    }

    protected void setupUI(Context context, AttributeSet attrs) {
        PowerInflater.inflate(this, context, R.layout.view_workout_time_picker);

        // Must come before getDayInYearMax, which reads mCurrentDate and mShortMonths created
        // here.
        setCurrentLocale(Locale.getDefault());

        android.widget.NumberPicker.OnValueChangeListener onValueChangeListener = new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // apply the change to a copy of the current date, wrapping around at the ends
                mTempDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
                if (picker == dateMonthPicker) {
                    // The maximum is taken from the copy's own year, 365 or 366.
                    int maxDayOfYear = mTempDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                    // NumberPicker wraps from its maximum to 1, which counts as one day forward:
                    // 365 to 1 in a common year moves into the next year. Any other change adds
                    // the difference, so 10 to 13 adds three days.
                    if (oldVal == maxDayOfYear && newVal == 1) {
                        mTempDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    else if (oldVal == 1 && newVal == maxDayOfYear) {
                        mTempDate.add(Calendar.DAY_OF_YEAR, -1);
                    }
                    else {
                        mTempDate.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
                    }
                }
                else if (picker == hourPicker) {
                    // The hour picker runs from 1 to 12, so the wrap between 12 and 1 counts as
                    // a step of one hour.
                    if (oldVal == 12 && newVal == 1) {
                        // Adding to Calendar.HOUR carries into AM_PM and the day, so 11 AM stepped
                        // to 12 gives 12 PM.
                        mTempDate.add(Calendar.HOUR, 1);
                    }
                    else if (oldVal == 1 && newVal == 12) {
                        mTempDate.add(Calendar.HOUR, -1);
                    }
                    else {
                        mTempDate.add(Calendar.HOUR, newVal - oldVal);
                    }
                }
                else if (picker == minutePicker) {
                    if (oldVal == 59 && newVal == 0) {
                        // A wrap from 59 to 0 adds one minute, which carries into the hour.
                        mTempDate.add(Calendar.MINUTE, 1);
                    }
                    else if (oldVal == 0 && newVal == 59) {
                        mTempDate.add(Calendar.MINUTE, -1);
                    }
                    else {
                        mTempDate.add(Calendar.MINUTE, newVal - oldVal);
                    }
                }
                // The whole result is copied back, which keeps the rollover that Calendar.add
                // produced, e.g. a change of day or year, and the pickers are refreshed.
                mCurrentDate.setTimeInMillis(mTempDate.getTimeInMillis());
                updateNumberPickers();
                // The listener is detached so setChecked does not call onCheckedChanged, which
                // would set AM_PM again and notify a second time.
                amPmSwitch.setOnCheckedChangeListener(null);
                amPmSwitch.setChecked(mCurrentDate.get(Calendar.AM_PM) == Calendar.PM);
                amPmSwitch.setOnCheckedChangeListener(WorkoutTimePicker.this);
                notifyDateTimeChanged();
            }
        };

        this.dateMonthPicker.setMinValue(1);
        this.dateMonthPicker.setMaxValue(getDayInYearMax());
        // The label array from getDayInYearMax has at least max minus min plus one entries, which
        // NumberPicker requires of displayed values.
        this.dateMonthPicker.setDisplayedValues(mShortDayMonths);

        setupPicker(this.dateMonthPicker, onValueChangeListener);

        // Calendar.HOUR runs from 0 to 11, so at 12 o'clock a value of 0 is shown as 12.
        this.hourPicker.setMinValue(1);
        this.hourPicker.setMaxValue(12);
        setupPicker(this.hourPicker, onValueChangeListener);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setMinValue(0);
        setupPicker(this.minutePicker, onValueChangeListener);

        // The listener passed to init here is null and is stored in mOnDateTimeChangedListener,
        // which notifyDateTimeChanged reads.
        mCurrentDate.setTimeInMillis(System.currentTimeMillis());
        // init takes Calendar.HOUR (0 to 11) plus AM_PM, matching what setDate expects.
        init(mCurrentDate.get(Calendar.DAY_OF_YEAR), mCurrentDate.get(Calendar.HOUR),
                mCurrentDate.get(Calendar.MINUTE), mCurrentDate.get(Calendar.AM_PM), null);

        // Set before the listener is attached, so setup fires no callback.
        amPmSwitch.setChecked((mCurrentDate.get(Calendar.AM_PM) == Calendar.PM));
        amPmSwitch.setOnCheckedChangeListener(this);

        // Replaces mCurrentDate with a fresh default-locale Calendar and copies it into the
        // pickers.
        setCurrentDate();
    }

    private int getDayInYearMax() {
        // The year of mCurrentDate decides 365 or 366; the labels are built only while the array
        // is null, so they keep the length of the first call.
        int maxDays = ((GregorianCalendar) GregorianCalendar.getInstance()).isLeapYear(mCurrentDate.get(Calendar.YEAR)) ? 366 : 365;
        if(mShortDayMonths == null) {
            mShortDayMonths = new String[maxDays];
            Calendar cal = Calendar.getInstance();
            for (int i = 0; i < maxDays; i++) {
                // Day i + 1 of the current year gives the label's month and day of month, so with
                // English names i = 31 gives "Feb 1".
                cal.set(Calendar.DAY_OF_YEAR, i + 1);
                String month = mShortMonths[cal.get(Calendar.MONTH)];
                mShortDayMonths[i] = month + " " + cal.get(Calendar.DAY_OF_MONTH);
            }
        }
        return maxDays;
    }

    private void notifyDateTimeChanged() {
        // Sent on every change, even with no listener.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (mOnDateTimeChangedListener != null) {
            mOnDateTimeChangedListener.onDateTimeChanged(this, getDayInYear(),
                    getHour(), getMinute());
        }
    }

    private void updateNumberPickers() {
        dateMonthPicker.setValue(mCurrentDate.get(Calendar.DAY_OF_YEAR));
        int hour = mCurrentDate.get(Calendar.HOUR);
        // Calendar.HOUR is 0 at twelve o'clock, so 0 is shown as 12 to stay inside the picker's
        // range of 1 to 12.
        hourPicker.setValue(hour == 0 ? 12 : hour);
        minutePicker.setValue(mCurrentDate.get(Calendar.MINUTE));
    }

    private void setupPicker(android.widget.NumberPicker picker, android.widget.NumberPicker.OnValueChangeListener changeListener) {
        picker.setFormatter(sTwoDigitFormatter);
        picker.setOnValueChangedListener(changeListener);
        // While a picker arrow is held, its value steps every 100 ms.
        picker.setOnLongPressUpdateInterval(100);
    }

    public void init(int dayInYear, final int hour, int minute, int ampm,
                     OnDateTimeChangedListener onDateTimeChangedListener) {
        // The date is set before the listener is stored; neither step refreshes the pickers.
        setDate(dayInYear, hour, minute, ampm);
        this.mOnDateTimeChangedListener = onDateTimeChangedListener;
    }

    public void setDate(int dayInYear, int hour, int minute, int ampm) {
        // Fields are set without refreshing the pickers; a lenient Calendar carries out-of-range
        // values over, so day 367 moves into the next year.
        mCurrentDate.set(Calendar.DAY_OF_YEAR, dayInYear);
        mCurrentDate.set(Calendar.HOUR, hour);
        mCurrentDate.set(Calendar.MINUTE, minute);
        mCurrentDate.set(Calendar.AM_PM, ampm);
    }

    public void setCurrentDate() {
        mCurrentDate = Calendar.getInstance();
        updateNumberPickers();
        amPmSwitch.setSelected((mCurrentDate.get(Calendar.AM_PM) == Calendar.PM));
    }

    private Calendar getCalendarForLocale(Calendar oldCalendar, Locale locale) {
        // For an existing calendar the instant is kept and only the locale changes.
        if (oldCalendar == null) {
            return Calendar.getInstance(locale);
        }
        else {
            final long currentTimeMillis = oldCalendar.getTimeInMillis();
            final Calendar newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
            return newCalendar;
        }
    }

    private void setCurrentLocale(Locale locale) {
        // On the first call mCurrentLocale is null, so equals is false and setup continues.
        if (locale.equals(mCurrentLocale)) {
            return;
        }
        mCurrentLocale = locale;
        mTempDate = getCalendarForLocale(mTempDate, locale);
        mCurrentDate = getCalendarForLocale(mCurrentDate, locale);
        mNumberOfMonths = mTempDate.getActualMaximum(Calendar.MONTH) + 1;
        // DateFormatSymbols() here uses the default locale's month names.
        mShortMonths = new DateFormatSymbols().getShortMonths();
        if (usingNumericMonths()) {
            // numeric month names are replaced by plain month numbers
            mShortMonths = new String[mNumberOfMonths];
            for (int i = 0; i < mNumberOfMonths; ++i) {
                mShortMonths[i] = String.format("%d", i + 1);
            }
        }
    }

    private boolean usingNumericMonths() {
        // Names are treated as numeric when January's short name starts with a digit.
        return Character.isDigit(mShortMonths[Calendar.JANUARY].charAt(0));
    }

    public int getDayInYear() {
        return mCurrentDate.get(Calendar.DAY_OF_YEAR);
    }

    public int getHour() {
        return mCurrentDate.get(Calendar.HOUR);
    }

    public int getAMPM() {
        return mCurrentDate.get(Calendar.AM_PM);
    }

    public int getMinute() {
        return mCurrentDate.get(Calendar.MINUTE);
    }

    public static TwoDigitFormatter getTwoDigitFormatter() {
        return sTwoDigitFormatter;
    }
}
