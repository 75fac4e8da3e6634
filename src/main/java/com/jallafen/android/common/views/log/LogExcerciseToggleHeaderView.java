/*
 * Renders a collapsible section header with leading and trailing text and a caret. The caret
 * points up when the data's "expanded" flag is true and down otherwise. Tapping anywhere on the
 * header sends the row's "tap" action, type and item id to the selection delegate; the
 * expand/collapse itself is left to whoever handles that selection.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.Map;

public class LogExcerciseToggleHeaderView extends ItemView {

    private static final String TAG = LogExcerciseToggleHeaderView.class.getSimpleName();

    @PIView private TextView leadingLabelView;
    @PIView private TextView trailingLabelView;
    @PIView private ImageView caretView;

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_toggle_header);
    }

    public LogExcerciseToggleHeaderView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @PIMethod
    private void setupCaretView(ImageView view) {
        // Tints the caret once at setup, so later image changes in updateUi keep the same color.
        view.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @Override
    public void setData(final Map data) {
        super.setData(data);

        // Registered on each setData call, replacing the previous listener. The click then reads
        // the "tap" map from the data passed to that call.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map tapAction = (Map) data.get("tap");
                String action = (String) tapAction.get("action");
                String type = (String) tapAction.get("type");
                String itemId = (String) tapAction.get("itemId");

                getSelectionDelegate().selected(action, type, itemId);
            }
        });

        updateUi();
    }

    private void updateUi() {
        leadingLabelView.setText((String) data.get("leadingText"));
        trailingLabelView.setText((String) data.get("trailingText"));

        // Expects "expanded" to be a Boolean in the data map.
        Boolean isExpanded = (Boolean) data.get("expanded");
        if (isExpanded) {
            caretView.setImageResource(R.drawable.caret_up_mask);
        }
        else {
            caretView.setImageResource(R.drawable.caret_down_mask);
        }
    }
}
