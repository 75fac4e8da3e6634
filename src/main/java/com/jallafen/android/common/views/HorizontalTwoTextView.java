/*
 * Inflates a horizontal pair of text views that setTexts fills together.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Two texts side by side, such as "Day 1: " and a workout's name.
 */
public class HorizontalTwoTextView extends LinearLayout {

    @PIView
    private TextView textOneView;

    @PIView
    private TextView textTwoView;

    public HorizontalTwoTextView(Context context) {
        super(context);
        setupUI(context);
    }

    public HorizontalTwoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_horizontal_two_text);
    }

    public void setTexts(String textOne, String textTwo) {
        textOneView.setText(textOne);
        textTwoView.setText(textTwo);
    }

    /**
     * Only the first view is exposed; the second can be changed only through setTexts.
     */
    public TextView getTextOne() {
        return textOneView;
    }
}
