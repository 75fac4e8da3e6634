/*
 * Tappable option row showing the "text" string from its data map next to a tinted caret. Every
 * tap reports the same fixed triple to the selection delegate, whatever data the row holds.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class PlansOptionCellView extends ItemView {

    private final static String TAG = "PlansOptionCellView";

    @PIView
    private TextView textView;

    public PlansOptionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plans_option_cell);
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageImageView) {
        caretImageImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button itemButtonView) {
        itemButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values sent are constant, so the delegate cannot tell two option rows apart
                // by these arguments.
                notifySelectionDelegate("pressed", "button", "other");
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(Map newData) {
        super.setData(newData);
        updateUi();
    }

    private void updateUi() {
        // Only the label depends on the data. The click payload does not.
        textView.setText((String)data.get("text"));
    }


}
