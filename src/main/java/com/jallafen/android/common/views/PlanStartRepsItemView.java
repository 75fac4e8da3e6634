package com.jallafen.android.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Start form row for one rep max the plan asks for. The map holds the exercise's "name", the rep
 * "count" and the entered "value" (an Integer, 0 while the field is empty or not a number); the
 * field writes into it as it is typed.
 */
public class PlanStartRepsItemView extends LinearLayout {

    @PIView
    private TextView nameLabelView;
    @PIView
    private EditText valueFieldView;

    /**
     * The map is shared with the caller. This view only reads "name" and "count" and writes
     * "value".
     */
    private final Map mRep;

    public PlanStartRepsItemView(Context context, Map rep) {
        super(context);
        mRep = rep;
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_plan_start_reps_item);

        nameLabelView.setText(getResources().getString(R.string.plan_start_reps_label, rep.get("name"), rep.get("count")));
        Object value = rep.get("value");
        // Only a positive Integer is shown, so 0, the empty marker, leaves the field blank instead
        // of showing "0".
        if (value instanceof Integer && (Integer) value > 0) {
            valueFieldView.setText(value.toString());
        }
        valueFieldView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Written after every edit, so the caller's map always holds the latest number
                // without asking this view.
                mRep.put("value", parse(s.toString()));
            }
        });
    }

    private static Integer parse(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            // Empty text, non-numeric text such as "12a", or a number beyond int range becomes 0.
            // "-5" parses and is kept as -5.
            return 0;
        }
    }
}
