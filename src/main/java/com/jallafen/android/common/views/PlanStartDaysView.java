package com.jallafen.android.common.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Start form row: the week days the plan's workouts fall on. None is ticked at first; the plan's
 * own recommendation is shown above the boxes.
 */
public class PlanStartDaysView extends LinearLayout {

    /**
     * The full day names the form returns, Monday first, in the order of the boxes.
     */
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    @PIView
    private TextView hintLabelView;
    @PIView
    private CheckBox mondayCheckBoxView;
    @PIView
    private CheckBox tuesdayCheckBoxView;
    @PIView
    private CheckBox wednesdayCheckBoxView;
    @PIView
    private CheckBox thursdayCheckBoxView;
    @PIView
    private CheckBox fridayCheckBoxView;
    @PIView
    private CheckBox saturdayCheckBoxView;
    @PIView
    private CheckBox sundayCheckBoxView;

    public PlanStartDaysView(Context context, Plan plan) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_days);

        List<String> recommended = new ArrayList<>();
        for (String day : plan.getDays()) {
            if (day != null && day.length() > 0) {
                // First letter upper case, the rest lower, so "MONDAY" and "monday" both show as
                // "Monday". Null or empty entries are dropped.
                recommended.add(day.substring(0, 1).toUpperCase() + day.substring(1).toLowerCase());
            }
        }
        // The hint takes the recommended count and the comma-joined names; with no days the joined
        // part is empty.
        hintLabelView.setText(getResources().getString(R.string.plan_start_days_hint, plan.getRecommendedDaysPerWeek(), TextUtils.join(", ", recommended)));
    }

    private CheckBox[] getBoxes() {
        // Must stay in the same Monday-first order as DAYS, because getDays pairs boxes and names
        // by index.
        return new CheckBox[]{mondayCheckBoxView, tuesdayCheckBoxView, wednesdayCheckBoxView, thursdayCheckBoxView,
                fridayCheckBoxView, saturdayCheckBoxView, sundayCheckBoxView};
    }

    /**
     * The ticked days by full name, e.g. ["monday", "thursday"].
     */
    public List<String> getDays() {
        List<String> days = new ArrayList<>();
        CheckBox[] boxes = getBoxes();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isChecked()) {
                // Box i takes its name from DAYS[i]; with no box ticked the list is empty.
                days.add(DAYS[i]);
            }
        }
        return days;
    }
}
