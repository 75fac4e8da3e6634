/*
 * Renders one exercise row in a group list: a thumbnail, the trimmed name, a details line joined
 * with " / ", and either a caret or a checkbox as the accessory. setupUI inflates the layout
 * through PowerInflater, and the @PIView fields and @PIMethod methods are marked for it. The
 * @PIMethod methods tint the rating stars and the caret, and wire the row button. setData stores
 * the row map, reads its "exercise" entry and redraws. Taps and checkbox toggles each send an
 * action, type and value from the row map to the selection delegate, and the "isBrowsing" flag
 * decides which accessory shows.
 */
package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widget.StateImageView;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExerciseGroupExerciseCellView extends ItemView {
    private static final String TAG = ExerciseGroupExerciseCellView.class.getSimpleName();
    private Exercise exercise;

    @PIView
    private StateImageView mainImageView;
    @PIView
    private TextView nameTextView;
    @PIView
    private TextView descriptionTextView;
    @PIView
    private RatingBar ratingBarView;
    @PIView
    private View caretImageView;
    @PIView
    private View checkboxWrapperView;
    @PIView
    private CheckBox checkboxView;

    public ExerciseGroupExerciseCellView(final Context context, final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(final Context context) {
        PowerInflater.inflate(this, context, R.layout.view_exercise_group_exercise_cell);
    }

    /**
     * Returns early, leaving the default star look, when the progress drawable is missing, is not
     * a LayerDrawable, or lacks the background or progress layer. SRC_ATOP tints only the opaque
     * pixels of each layer, so the star shapes are kept.
     */
    @PIMethod
    private void setupRatingBarView(final RatingBar ratingBarView) {
        // Make sure we have a progress drawable
        if (ratingBarView.getProgressDrawable() == null) {
            return;
        }

        // Make sure our progress drawable is a layer drawable (should be for ratingBar)
        if (!(ratingBarView.getProgressDrawable() instanceof LayerDrawable)) {
            return;
        }

        // Extract the on and off image layers
        final LayerDrawable progressDrawable = (LayerDrawable) ratingBarView.getProgressDrawable();
        final Drawable bgDrawable = progressDrawable.findDrawableByLayerId(android.R.id.background);
        final Drawable fgDrawable = progressDrawable.findDrawableByLayerId(android.R.id.progress);

        // Make sure they are not null (to conform to the requirments for ratingBar images)
        if (bgDrawable == null) {
            return;
        }
        if (fgDrawable == null) {
            return;
        }

        // If we're all good so far, tint the image layers to conform to the UI
        final int colorRateOn = getResources().getColor(R.color.star_rating_on_color);
        final int colorRateOff = getResources().getColor(R.color.star_rating_off_color);
        // The background layer shows unfilled stars and takes the off color; the progress layer
        // shows filled stars and takes the on color.
        bgDrawable.setColorFilter(colorRateOff, PorterDuff.Mode.SRC_ATOP);
        fgDrawable.setColorFilter(colorRateOn, PorterDuff.Mode.SRC_ATOP);
    }

    @PIMethod
    private void setupCaretImageView(final ImageView caretImageView) {
        final Resources resources = this.getResources();
        final int accessoryColor = resources.getColor(R.color.accessory_color);

        caretImageView.setColorFilter(accessoryColor);
    }

    @PIMethod
    private void setupItemButtonView(final Button itemButtonView) {
        itemButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the row map is missing, or it has no "tap" entry, the tap does nothing. Keys
                // missing from the "tap" map reach the delegate as null.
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

    /**
     * The checkbox is flipped before the delegate is told. Unlike a tap, nothing here is
     * null-checked, so the row map must hold a "toggle" string map by the time the user can press.
     */
    @PIMethod
    private void onClickCheckboxContainerView(final PressStateFrameLayout checkboxContainerView) {
        checkboxView.setChecked(!checkboxView.isChecked());

        final Map<String, String> actionData = (Map<String, String>) this.data.get("toggle");
        final String action = actionData.get("action");
        final String type = actionData.get("type");
        final String value = actionData.get("value");
        notifySelectionDelegate(action, type, value);
    }

    @Override
    public void setData(Map<String, Object> data) {
        super.setData(data);
        // The entry must be a non-null Exercise with a non-null name, because updateMainUi calls
        // getName().trim() on it without a check.
        exercise = (Exercise) data.get("exercise");
        updateMainUi();
    }

    private void updateMainUi() {
        final String nameText = exercise.getName().trim();
        final List<String> detailsParts = new ArrayList<String>();

        // Build out the details (types and difficulty level separated by forward slash)
        if (exercise.getTypes() != null) {
            detailsParts.addAll(exercise.getTypes());
        }
        if (exercise.getDifficultyLevel() != null) {
            detailsParts.add(exercise.getDifficultyLevel());
        }
        // Types [Strength, Cardio] with difficulty Beginner give "Strength / Cardio / Beginner";
        // with neither, the text is empty.
        final String descriptionText = Joiner.on(" / ").join(detailsParts);

        // Set the main text
        this.nameTextView.setText(nameText);
        this.descriptionTextView.setText(descriptionText);

        // Hide the rating bar
        this.ratingBarView.setVisibility(GONE);

        // Update the exercise thumbnail
        updateImageUI();

        // Now display the approriate accessory
        if (this.data.get("isBrowsing") != null && (Boolean) this.data.get("isBrowsing")) {
            // A missing "isBrowsing" entry counts as not browsing.
            this.caretImageView.setVisibility(VISIBLE);
            this.checkboxWrapperView.setVisibility(GONE);
        } else {
            // When not browsing, "isSelected" must be present, because setSelected passes it to
            // setChecked(boolean), which unboxes it.
            final Boolean isSelected = (Boolean) this.data.get("isSelected");
            this.setSelected(isSelected);
        }
    }

    private void updateImageUI() {
        final String thumbnailURL = exercise.getThumbnail();
        // A null or empty thumbnail URL falls back to the bundled default image.
        if (StringUtils.stringNotNullOrEmpty(thumbnailURL)) {
            this.mainImageView.setImage(thumbnailURL);
        } else {
            this.mainImageView.setImage(R.drawable.default_image_sm);
        }

        // getDimension returns pixels as a float, and the casts truncate them.
        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        this.mainImageView.resize(width, height).setPlaceHolder(R.drawable.default_image_sm).setError(R.drawable.default_image_sm).load();
    }

    /**
     * Takes a boxed Boolean, so it overloads View.setSelected(boolean) and does not override it; a
     * call with a primitive argument resolves to the View method. While browsing it returns early,
     * so the caret set by updateMainUi stays visible.
     */
    public void setSelected(Boolean isSelected) {
        if (this.data.get("isBrowsing") != null && (Boolean) this.data.get("isBrowsing")) {
            // While browsing the caret is shown instead of the checkbox
            return;
        }

        this.caretImageView.setVisibility(GONE);
        this.checkboxWrapperView.setVisibility(VISIBLE);
        this.checkboxView.setChecked(isSelected);
    }
}
