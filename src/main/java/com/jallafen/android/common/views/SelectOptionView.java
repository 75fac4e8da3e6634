/*
 * Shows one option row of a single-choice list fed by data maps from ScreenDataSourceAdapter.
 * PowerInflater calls the two setup methods to tint the check mark and attach the click listener,
 * and setData fills the label and the mark from the map. The click reads "value" from data at
 * click time, so it reports the option of the map most recently given to setData.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

/**
 * One option of a single-choice list: its "label", a check mark when "selected" is true, and a
 * tap reporting ("selected", "option", value).
 */
public class SelectOptionView extends ItemView {

    @PIView
    private TextView labelTextView;

    @PIView
    private ImageView checkImageView;

    public SelectOptionView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_select_option);
    }

    @PIMethod
    private void setupCheckImageView(ImageView imageView) {
        // Tints the check image with the app's chrome colour instead of its own.
        imageView.setColorFilter(getResources().getColor(R.color.main_chrome_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before any data is set are ignored.
                if (data != null) {
                    notifySelectionDelegate("selected", "option", (String) data.get("value"));
                }
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        labelTextView.setText((String) data.get("label"));
        // Only Boolean.TRUE shows the mark; a missing, false or non-Boolean "selected" hides it.
        // INVISIBLE keeps the mark's space, so labels line up whether checked or not.
        checkImageView.setVisibility(Boolean.TRUE.equals(data.get("selected")) ? View.VISIBLE : View.INVISIBLE);
    }
}
