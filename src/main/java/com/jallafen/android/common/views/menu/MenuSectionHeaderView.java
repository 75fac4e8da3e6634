/*
 * Shows a menu section header whose label is the "text" string from its data map. The layout is
 * inflated in setupUI, and each setData call rewrites the label from the new map.
 */
package com.jallafen.android.common.views.menu;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class MenuSectionHeaderView extends ItemView {

    private static final String TAG = "MenuSectionHeaderView";

    @PIView
    private TextView textLabelView;

    public MenuSectionHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_menu_section_header);
    }

    /**
     * Empty hook: no extra setup is done on the label, so its look comes entirely from the layout.
     */
    @PIMethod
    private void setupTextLabelView(TextView textLabelView) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(Map newData) {
        super.setData(newData);
        updateUi();
    }

    private void updateUi() {
        // The "text" entry must be a String or null. Each setData call sets it again, so a reused
        // header never shows the previous text.
        textLabelView.setText((String) data.get("text"));
    }
}
