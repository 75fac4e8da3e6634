/*
 * Renders one exercise row in an exercise history: the trimmed exercise name and a thumbnail.
 * setData stores the row map, reads its "exercise" entry and refreshes both views. Image loading
 * uses the same steps as the group exercise cell.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class ExerciseHistoryExerciseCellView extends ItemView {
    private static final String TAG = ExerciseHistoryExerciseCellView.class.getSimpleName();
    private Exercise exercise;

    @PIView
    private StateImageView mainImageView;
    @PIView
    private TextView titleLabelView;

    public ExerciseHistoryExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_history_exercise_cell);
    }

    @Override
    public void setData(Map<String, Object> data) {
        super.setData(data);
        // The entry must be a non-null Exercise with a non-null name, since updateMainUi trims the
        // name without a check.
        exercise = (Exercise) data.get("exercise");
        updateMainUi();
    }

    private void updateMainUi() {
        final String nameText = exercise.getName().trim();

        this.titleLabelView.setText(nameText);

        updateImageUI();
    }

    private void updateImageUI() {
        final String thumbnailURL = exercise.getThumbnail();
        // A null or empty thumbnail URL shows the bundled default image instead.
        if (StringUtils.stringNotNullOrEmpty(thumbnailURL)) {
            this.mainImageView.setImage(thumbnailURL);
        } else {
            this.mainImageView.setImage(R.drawable.default_image_sm);
        }

        // The pixel sizes come from dimension resources and are truncated to int. The default
        // image also serves as placeholder and error image.
        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        this.mainImageView.resize(width, height).setPlaceHolder(R.drawable.default_image_sm).setError(R.drawable.default_image_sm).load();
    }
}
