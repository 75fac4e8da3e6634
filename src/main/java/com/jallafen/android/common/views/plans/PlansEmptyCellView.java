/*
 * Placeholder row for an empty plan list that shows the "text" string from its data map next to a
 * tinted caret. setupUI inflates the layout, and setData refreshes the text.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class PlansEmptyCellView extends ItemView {

    private static final String TAG = "PlansEmptyCellView";

    @PIView
    private TextView textView;

    public PlansEmptyCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plans_empty_cell);
    }

    /**
     * The caret gets the shared accessory color as a color filter, which tints the drawable
     * without needing a separate colored asset.
     */
    @PIMethod
    private void setupCaretImageView(ImageView caretImageView) {
        caretImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(Map newData) {
        super.setData(newData);
        updateUi();
    }

    private void updateUi() {
        // The "text" entry must be a String or null. A null value leaves the text view empty.
        textView.setText((String)data.get("text"));
    }


}
