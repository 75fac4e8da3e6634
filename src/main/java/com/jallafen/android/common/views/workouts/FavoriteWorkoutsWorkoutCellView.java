/*
 * Renders one saved-workout row: setData pulls a UserWorkout from the "userWorkout" entry, then
 * updateUi sets the trimmed name and updateImageUI loads the image. Taps on the row button forward
 * the "tap" sub-map's action, type and value to the selection delegate, and do nothing when data
 * or that map is absent. The layout must be inflated in setupUI before setData, since both update
 * methods write to the bound views.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class FavoriteWorkoutsWorkoutCellView extends ItemView {
    private static final String TAG = FavoriteWorkoutsWorkoutCellView.class.getSimpleName();

    @PIView private TextView nameTextView;
    @PIView private StateImageView mainImageView;

    private UserWorkout userWorkout;

    public FavoriteWorkoutsWorkoutCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_favorite_workouts_workout_cell);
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
                if (data == null) return;
                Map<String, String> map;
                map = (Map<String, String>)data.get("tap");
                if (map == null) return;
                String action = map.get("action");
                String objectType = map.get("type");
                String value = map.get("value");
                notifySelectionDelegate(action, objectType, value);
            }
        });
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // Kept in a field so updateUi and updateImageUI share it without reading the map again.
        userWorkout = (UserWorkout)data.get("userWorkout");
        updateUi();
    }

    private void updateUi() {
        nameTextView.setText(userWorkout.getName().trim());
        updateImageUI();
    }

    private void updateImageUI() {
        String imageUrl = userWorkout.getImageUrl();
        // A null or empty URL falls back to the bundled default drawable, so the image view has a
        // source before load runs.
        if (StringUtils.stringNotNullOrEmpty(imageUrl)) mainImageView.setImage(imageUrl);
        else mainImageView.setImage(R.drawable.default_image_sm);

        // getDimension returns pixels as a float and the cast truncates any fraction, e.g. 72.5
        // becomes 72.
        int width = (int)getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int)getResources().getDimension(R.dimen.ex_item_image_height);
        // The default drawable serves both as the placeholder while loading and as the error image
        // if the URL fails, so a failed URL shows the same picture as an empty one.
        mainImageView.resize(width, height).setPlaceHolder(R.drawable.default_image_sm).setError(R.drawable.default_image_sm).load();
    }
}
