/*
 * Holds the plan's start day as a Joda LocalDate and keeps the label in step with it.
 * PowerInflater binds the label and routes the change button's click into a date picker dialog.
 * The picked day goes through setDate, which stores it and redraws the label, and getSelectedDate
 * formats the same value for sending.
 */
package com.jallafen.android.common.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import org.joda.time.LocalDate;

/**
 * Start form row: the day the plan starts, today unless another day is picked.
 */
public class PlanStartDateView extends LinearLayout {

    @PIView
    private TextView dateLabelView;

    /**
     * Read once when the view is built, so a form left open past midnight keeps the earlier day
     * until one is picked.
     */
    private LocalDate mDate = LocalDate.now();

    public PlanStartDateView(Context context, Plan plan) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_date);
        // The label is only bound once inflate has run, so updateUi must come after it.
        updateUi();
    }

    @PIMethod
    private void onClickChangeButtonView(Button button) {
        // DatePicker months run from 0, Joda's from 1.
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                setDate(new LocalDate(year, month + 1, dayOfMonth));
            }
        }, mDate.getYear(), mDate.getMonthOfYear() - 1, mDate.getDayOfMonth()).show();
    }

    public void setDate(LocalDate date) {
        mDate = date;
        updateUi();
    }

    private void updateUi() {
        // Full weekday and month names in the default locale, e.g. "Monday, March 4, 2024".
        dateLabelView.setText(mDate.toString("EEEE, MMMM d, yyyy"));
    }

    /**
     * The start day as the server reads it, e.g. "2024-03-04".
     */
    public String getSelectedDate() {
        return mDate.toString("yyyy-MM-dd");
    }
}
