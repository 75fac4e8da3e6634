/*
 * Inflates a horizontal row holding a group name and an indicator; setGroupMode refreshes both
 * together from the title and the open state.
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
 * Group row of an expandable list: the group's name and a mark showing whether it is open.
 */
public class HeaderView extends LinearLayout {

    @PIView
    private TextView headerGroupNameView;

    @PIView
    private TextView headerIndicatorView;

    public HeaderView(Context context) {
        super(context);
        setupUI(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        PowerInflater.inflate(this, context, R.layout.view_header);
    }

    public void setGroupMode(boolean expanded, String title) {
        headerGroupNameView.setText(title);
        // The indicator text comes from one of two string resources, picked by expanded.
        headerIndicatorView.setText(expanded ? R.string.header_view_expanded : R.string.header_view_collapsed);
    }

    /**
     * Returns the name view itself, so callers can restyle it directly.
     */
    public TextView getGroupName() {
        return headerGroupNameView;
    }
}
