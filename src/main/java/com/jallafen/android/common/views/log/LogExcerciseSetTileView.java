/*
 * Base for the set-log tiles. It holds the set form that subclasses read and write, and draws an
 * overlay used while the list is in editing mode. In editing mode the overlay either shows an add
 * prompt with a plus icon, or turns transparent with a minus icon when the tile is selected.
 * Tapping the overlay forwards the "select" action from the data map to the selection delegate.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;

import java.util.Map;

public abstract class LogExcerciseSetTileView extends ItemView {

    private static final String TAG = LogExcerciseSetTileView.class.getSimpleName();

    @PIView private TextView promptView;
    @PIView private ImageView toggleIconView;
    @PIView private View overlayView;

    /**
     * Shared with subclasses, which update it from their controls. It is assigned on each setData
     * call.
     */
    protected UserWorkoutBlockExerciseSetForm setForm;

    public LogExcerciseSetTileView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @PIMethod
    private void setupOverlayView(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects the data map to hold a "select" map. Its "value" entry is passed to the
                // delegate as the item id.
                Map tapAction = (Map) data.get("select");
                String action = (String) tapAction.get("action");
                String type = (String) tapAction.get("type");
                String itemId = (String) tapAction.get("value");

                getSelectionDelegate().selected(action, type, itemId);
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }

    private void updateUi() {
        // Hidden by default, so tiles are not covered outside editing mode.
        overlayView.setVisibility(View.GONE);

        // Expects "editing" to be a Boolean in the data map, and, when it is true, "selected" as
        // well; unboxing a missing value would throw.
        Boolean isEditing = (Boolean) data.get("editing");
        if (!isEditing)
            return;

        overlayView.setVisibility(View.VISIBLE);

        Boolean isSelected = (Boolean) data.get("selected");
        if (isSelected) {
            // A selected tile gets a fully transparent overlay and an empty prompt, so only the
            // minus icon sits over the tile's own controls.
            overlayView.setBackgroundColor(0);
            promptView.setText("");
            toggleIconView.setImageResource(R.drawable.icon_minus_filled);
            toggleIconView.setColorFilter(getResources().getColor(R.color.delete_color));
        }
        else {
            overlayView.setBackgroundColor(getResources().getColor(R.color.cell_normal_light_background_color));
            // An unselected tile is covered by the cell background and prompts "Add " followed by
            // the data's "title".
            promptView.setText("Add "+ data.get("title"));
            toggleIconView.setImageResource(R.drawable.icon_plus_filled);
            toggleIconView.setColorFilter(getResources().getColor(R.color.add_color));
        }
    }
}
