/*
 * Renders one suggestion row with leading and trailing text and a log button. The button is
 * enabled by the row data's "enabled" flag. Tapping the button sends the row's "tap" action, type
 * and item id to the selection delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogExcerciseSuggestionCellView extends ItemView {

    private static final String TAG = LogExcerciseSuggestionCellView.class.getSimpleName();

    @PIView private TextView leadingLabelView;
    @PIView private TextView trailingLabelView;
    @PIView private Button logButtonView;

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_suggestion_cell);
    }

    public LogExcerciseSuggestionCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }



    @PIMethod
    private void setupLogButtonView(Button view) {
        view.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the "tap" map from the current data when clicked, so it always uses the
                // most recent setData.
                Map tapAction = (Map) data.get("tap");
                String action = (String) tapAction.get("action");
                String type = (String) tapAction.get("type");
                String itemId = (String) tapAction.get("itemId");

                getSelectionDelegate().selected(action, type, itemId);
            }
        });
    }

    // ItemView overrides


    @Override public void setData(Map data) {
        super.setData(data);

        updateUi();
    }

    private void updateUi() {
        // Expects "leadingText", "trailingText" and a Boolean "enabled" in the data map.
        leadingLabelView.setText((String) data.get("leadingText"));
        trailingLabelView.setText((String) data.get("trailingText"));
        logButtonView.setEnabled((Boolean) data.get("enabled"));
    }

    /**
     * Re-applies only the "enabled" flag from the current data, leaving the labels as they are.
     * Callers use it after changing that flag in place.
     */
    public void refreshSuggestionStatusUi() {
        logButtonView.setEnabled((Boolean) data.get("enabled"));
    }
}
