/*
 * Renders one scheduled-workout row from the Event in the "event" entry: the name label gets the
 * event's trimmed text and the image view loads its image URL at a square size. The tap action is
 * fixed rather than read from a "tap" map: it reports action "view", type "workout" and the
 * event's object id as a string.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class ScheduledWorkoutsWorkoutCellView extends ItemView {
    private static final String TAG = ScheduledWorkoutsWorkoutCellView.class.getSimpleName();

    @PIView private StateImageView mainImageView;
    @PIView private TextView nameTextView;

    private Event event;

    public ScheduledWorkoutsWorkoutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_scheduled_workouts_workout_cell);
    }

    @PIMethod
    private void setupCaretImageView(ImageView imageView) {
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Concatenating with "" turns the id into its decimal string, e.g. 42 becomes
                // "42"; event is set only by setData, so a tap must come after it.
                notifySelectionDelegate("view", "workout", event.getObjectId() + "");
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        event = (Event) data.get("event");
        updateUi();
    }

    private void updateUi() {
        nameTextView.setText(event.getText().trim());
        updateImageUI();
    }

    private void updateImageUI() {
        String imageUrl = event.getImageUrl();
        // The URL is passed straight to the image view, with no empty-URL fallback, placeholder or
        // error image.
        mainImageView.setImage(imageUrl);
        int width = (int)getResources().getDimension(R.dimen.ex_item_image_width);
        // Width is used for both sides, so the image loads as a square whose side is the item
        // image width.
        mainImageView.resize(width, width).load();
    }
}
