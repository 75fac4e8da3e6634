/*
 * Renders one exercise group row on the exercise home screen: a name label, a tinted caret, and a
 * full-row button. setupUI inflates the layout through PowerInflater, and the @PIView field and
 * @PIMethod methods are marked for it. The button sends the "tap" action from the row map to the
 * selection delegate. setData stores the map and puts its "text" entry in the label.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.content.res.Resources;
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

public class ExerciseHomeGroupCellView extends ItemView {
    private static final String TAG = ExerciseHomeGroupCellView.class.getSimpleName();

    @PIView
    private TextView nameLabelView;

    public ExerciseHomeGroupCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_home_group_cell);
    }

    @PIMethod
    private void setupNameLabelView(final TextView nameLabelView) {
        // Intentionally empty
    }

    @PIMethod
    private void setupCaretImageView(final ImageView caretImageView) {
        final Resources resources = this.getResources();
        final int accessoryColor = resources.getColor(R.color.accessory_color);

        // setColorFilter uses SRC_ATOP by default, so only the caret's opaque pixels take the
        // accessory color.
        caretImageView.setColorFilter(accessoryColor);
    }

    @PIMethod
    private void setupItemButtonView(final Button itemButtonView) {
        itemButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the inherited data field at click time, not at setup, so it
                // sees whatever row map was last set. A missing map or a missing "tap" entry makes
                // the tap do nothing.
                if (data == null) {
                    return;
                }

                final Map<String, String> actionMap = (Map<String, String>) data.get("tap");
                if (actionMap == null) {
                    return;
                }

                final String action = actionMap.get("action");
                final String type = actionMap.get("type");
                final String value = actionMap.get("value");
                notifySelectionDelegate(action, type, value);
            }
        });
    }

    @Override
    public void setData(Map<String, Object> data) {
        super.setData(data);
        updateUi();
    }

    private void updateUi() {
        // The "text" entry is cast to String, so a value of another type throws
        // ClassCastException. A missing entry gives null, which TextView shows as empty.
        this.nameLabelView.setText((String) this.data.get("text"));
    }
}
