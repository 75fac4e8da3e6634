/*
 * Shows one menu row whose only content is the "name" string from its data map. setupUI inflates
 * the layout, and each setData call rewrites the label.
 */
package com.jallafen.android.common.views.menu;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class MenuItemCellView extends ItemView {

    private final static String TAG = "MenuItemCellView";

    @PIView
    private TextView textLabelView;

    public MenuItemCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_menu_item_cell);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(Map newData) {
        super.setData(newData);
        updateMainUi();
    }

    private void updateMainUi() {
        // The "name" entry must be a String or null, because any other type fails the cast.
        textLabelView.setText((String) data.get("name"));
    }
}
