/*
 * A section header row that binds one label and shows the map's "text" value each time the adapter
 * hands it data.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * Sticky section header of a ScreenDataSourceAdapter list; shows the "text" entry of its map.
 */
public class SectionHeaderView extends ItemView {

    @PIView
    private TextView textLabelView;

    public SectionHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    /**
     * Replaces ItemView's setup with the header layout, whose inflate binds textLabelView.
     */
    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_section_header);
    }

    @Override
    public void setData(Map<String, Object> data) {
        super.setData(data);
        // Cast to String, so a missing key empties the label and a non-String value throws
        // ClassCastException.
        textLabelView.setText((String) data.get("text"));
    }
}
