/*
 * A list cell that renders an ExerciseObject or cursor row, a UserWorkout, an Event, a Plan, an
 * Exercise or a UserObject into one inflated row of image, name, details, rating, completion
 * indicator and checkbox. setObject loads the exercise type on the database queue and posts the
 * detail text back to the main thread, dropping it if the cell was rebound in the meantime.
 * setUserWorkout and setEvent exclude each other: each clears the other's field and blanks the
 * image and name first, so a reused cell shows nothing stale. The background follows the disabled
 * and checked states, with disabled taking priority.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.MainThreadExecutor;
import com.lorretor.android.poweradapter.setter.IPowerCursorViewSetter;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widget.StateImageView;

import org.joda.time.DateTime;

public class GroupCell extends RelativeLayout implements IPowerViewSetter<ExerciseObject>, IPowerCursorViewSetter {

    /**
     * The exercise currently bound by setObject. The queued detail update compares against it to
     * tell whether the cell has since been given another object.
     */
    protected ExerciseObject mExObject;

    /**
     * Used as both placeholder and error image by setImageURL, and as the error image by
     * setUserObject. setupCellImage gives it its first value, and setUserWorkout and setEvent
     * switch it to the clipboard placeholder.
     */
    private int placeholderResource;

    /**
     * When true, updateBackground removes the background whatever the check state.
     */
    private boolean isDisabled;

    @PIView (id = R.id.objImageComplex)
    protected StateImageView cellImage;

    @PIView
    protected ImageView proBanner;

    @PIView (id = R.id.cellPlusImage)
    private ImageView cellPlusImage;

    @PIView (id = R.id.caretImage)
    private ImageView caretImage;

    @PIView (id = R.id.checkboxWrapper)
    private ViewGroup checkboxWrapper;

    @PIView (id = R.id.accessoryWrapper)
    private ViewGroup accessoryWrapper;

    @PIView (id = R.id.objNameComplex)
    protected TextView cellName;

    @PIView (id = R.id.detailRating)
    private RatingBar detailRating;

    @PIView (id = R.id.objDetailsComplex)
    protected TextView cellDetails;

    @PIView (id = R.id.completionWrapper)
    protected ViewGroup completionWrapper;

    @PIView (id = R.id.objCompletionIndicator)
    protected ImageView completionIndicator;

    @PIView (id = R.id.objCompletionBorder)
    protected ImageView completionBorder;

    @PIView(id = R.id.playImage)
    protected ImageView playImage;

    @PIView (id = R.id.objCheckComplex)
    private CheckBox checkBox;

    private OnCheckStateChangedListener mOnCheckedChangedListener;

    private DateTime mDate;

    /**
     * After setUserWorkout or setEvent, at most one of userWorkout and event is non-null, because
     * each setter nulls the other.
     */
    private UserWorkout userWorkout;

    private Event event;

    public GroupCell(Context context) {
        super(context);
        setUI(context);
    }

    /**
     * Lets a caller supply its own layout. This constructor bypasses setUI, so a subclass that
     * overrides setUI does not affect cells built this way.
     */
    public GroupCell(Context context, int layout) {
        super(context);
        setupUI(context, layout);
    }

    public GroupCell(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setUI(context);
    }

    public GroupCell(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
        setUI(context);
    }

    /**
     * The other constructors go through here, so a subclass can override it to inflate a different
     * layout.
     */
    protected void setUI(Context context) {
        setupUI(context, R.layout.view_object_item_complex);
    }

    protected void setupUI(Context context, int layout) {
        PowerInflater.inflate(this, context, layout);
        setBackgroundResource(R.drawable.cell_background_light);
    }

    @Override
    public void setObject(final ExerciseObject object) {
        // Null is rejected at once instead of failing later inside the queued request.
        if (object == null) throw new NullPointerException("Exercise was null");

        mExObject = object;

        setImageURL(object.getImageURL());

        cellName.setText(object.getName().trim());

        // getTypeString runs on the database queue rather than on the calling thread, and only the
        // resulting string is carried to the main thread.
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                final String type = object.getTypeString();

                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // If setObject was called again with another object before this runs, the
                        // stale result is dropped. The test uses identity, not equals.
                        if(mExObject != object) return;
                        if(cellDetails == null) return;
                        // The type and the difficulty level are joined with no separator.
                        cellDetails.setText(type + object.getDifficulty_level());
                    }
                });
            }
        });

        detailRating.setVisibility(View.GONE);
    }


    public void setUserWorkout(UserWorkout workout, int position) {
        event = null;
        userWorkout = workout;

        // The placeholder is reset before anything can return, so the blank image shown below is
        // the clipboard placeholder even when workout is null.
        setPlaceholderResource(R.drawable.placeholder_clipboard);

        if (cellImage != null) {
            cellImage.setImage(placeholderResource);
        }

        if (cellName != null) {
            cellName.setText("");
        }

        // A null workout leaves the placeholder image and an empty name, and the visibility of the
        // other views is left untouched.
        if (userWorkout == null) return;

        ViewUtils.setViewsVisible(completionWrapper, cellImage, completionIndicator, completionBorder);

        String imageURL = workout.getImageUrl();
        // A missing or empty URL falls back to the small default image. Here that image also
        // serves as placeholder and error image, instead of placeholderResource.
        if (StringUtils.stringNotNullOrEmpty(imageURL)) {
            cellImage.setImage(imageURL);
        }
        else {
            cellImage.setImage(R.drawable.default_image_sm);
        }
        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        cellImage.resize(width, height)
                .setPlaceHolder(R.drawable.default_image_sm)
                .setError(R.drawable.default_image_sm)
                .load();

        if (cellName != null) {
            cellName.setText(workout.getName());
        }

        // Workout rows show no checkbox, details or rating, and the completion indicator always
        // gets the checkmark drawable.
        ViewUtils.setViewsGone(checkBox, cellDetails, detailRating);
        completionIndicator.setImageDrawable(getCheckmarkDrawable());
    }

    public void setEvent(Event event, int position) {
        this.event = event;
        userWorkout = null;

        setPlaceholderResource(R.drawable.placeholder_clipboard);

        if (cellImage != null) {
            cellImage.setImage(placeholderResource);
        }

        if (cellName != null) {
            cellName.setText("");
        }

        if (event == null) return;

        ViewUtils.setViewsVisible(completionWrapper, cellImage, completionIndicator, completionBorder);

        String imageURL = event.getImageUrl();
        // Unlike setUserWorkout, the image goes through setImageURL, so the clipboard placeholder
        // set above is used as both placeholder and error image.
        setImageURL(imageURL);

        if (cellName != null) {
            cellName.setText(event.getText());
        }

        ViewUtils.setViewsGone(checkBox, cellDetails, detailRating);

        // Only "workout" and "logged-workout" change the indicator; any other type keeps whatever
        // drawable it showed before, and a null object type throws here.
        if (event.getObjectType().equals("workout")) {
            completionIndicator.setImageDrawable(getExclamationDrawable());
        }
        else if (event.getObjectType().equals("logged-workout")) {
            completionIndicator.setImageDrawable(getCheckmarkDrawable());
        }
    }

    public void setPlan(Plan plan) {
        cellName.setText(plan.getName().trim());

        // For example, a recommended length of 30 and three plan days give "30 Days / 3 Days per
        // week / " followed by the difficulty level; the middle figure is the size of getDays().
        String difficulty = plan.getRecommendedLength() + " Days / " + plan.getDays().size() + " Days per week / " + plan.getDifficultyLevel();

        cellDetails.setText(difficulty);
        detailRating.setVisibility(View.GONE);
    }

    public void setDetailExerciseObject(Exercise exercise) {
        if (exercise == null) throw new NullPointerException("Exercise was null");

        cellName.setText(exercise.getName().trim());

        String type = exercise.getTypeString();
        cellDetails.setText(type + exercise.getDifficultyLevel());
        detailRating.setVisibility(View.GONE);
    }

    public void setImageURL(String url) {
        if (cellImage == null) return;

        int width = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        int height = (int) getResources().getDimension(R.dimen.ex_item_image_height);
        // Placeholder and error use the placeholderResource in force at the time of the call, so
        // setPlaceholderResource must be called first to take effect.
        cellImage.resize(width, height)
                .setPlaceHolder(placeholderResource)
                .setError(placeholderResource)
                .setImage(url)
                .load();
    }

    public void setText(String text) {
        cellName.setText(text);
    }

    public String getText() {
        return cellName.getText().toString();
    }

    public void setSelectMode(boolean selectMode) {
        // The caret and the checkbox wrapper receive opposite conditions, so they swap visibility
        // when select mode changes.
        ViewUtils.setViewVisibilityWithCondition(!selectMode, caretImage);
        ViewUtils.setViewVisibilityWithCondition(selectMode, checkboxWrapper);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        // The background is refreshed so that a checked cell gets the medium background.
        updateBackground();
    }

    public void setDate(DateTime date) {
        mDate = date;
    }

    public DateTime getDate() {
        return mDate;
    }

    public UserWorkout getUserWorkout() {
        return userWorkout;
    }

    public Event getEvent() {
        return event;
    }

    public Boolean hasUserWorkoutOrEvent() {
        return userWorkout != null || event != null;
    }

    // When set as a UserObject, does not do the same things setObject would do
    public void setUserObject(UserObject user) {
        cellImage.setImage(user.getImage())
                .resize((int) getResources().getDimension(R.dimen.tagged_user_width),
                        (int) getResources().getDimension(R.dimen.tagged_user_height))
                .setError(placeholderResource)
                .load();


        cellName.setText(user.getSlug());
    }

    @PIMethod
    private void onClickCheckContainer(PressStateFrameLayout container) {
        checkBox.setChecked(!checkBox.isChecked());
    }

    public static interface OnCheckStateChangedListener {
        public void onCheckStateChanged(GroupCell cell, boolean state);
    }

    public void setOnCheckedChangeListener(OnCheckStateChangedListener listener) {
        mOnCheckedChangedListener = listener;
    }

    @PIMethod(id = R.id.objCheckComplex)
    private void onCheckedChangedCheckBox(CheckBox checkbox, boolean checked) {
        // The listener is optional; without one, check changes go unreported.
        if (mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckStateChanged(this, checked);
        }
    }

    @PIMethod(id = R.id.objImageComplex)
    protected void setupCellImage(StateImageView cellImage) {
        // Sets the default placeholder, which stays in use until setPlaceholderResource changes
        // it.
        placeholderResource = R.drawable.default_image_sm;
        cellImage.setBackgroundResource(R.color.cell_normal_medium_background_color);
    }

    @PIMethod
    private void setupCellPlusImage(ImageView cellPlusImage) {
        cellPlusImage.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupCaretImage(ImageView caretAccessory) {
        caretAccessory.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod(id = R.id.playImage)
    protected void setupPlayImage(ImageView playImage) {}

    @PIMethod
    private void setupDetailRating(RatingBar ratingBar) {
        // A rating bar keeps its default colours if its progress drawable is missing, is not a
        // LayerDrawable, or lacks the background or progress layer.
        if (ratingBar.getProgressDrawable() == null) return;
        if (!(ratingBar.getProgressDrawable() instanceof LayerDrawable)) return;

        LayerDrawable ratingDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
        Drawable backgroundLayer = ratingDrawable.findDrawableByLayerId(android.R.id.background);
        Drawable progressLayer = ratingDrawable.findDrawableByLayerId(android.R.id.progress);
        if (backgroundLayer == null) return;
        if (progressLayer == null) return;

        int onColor = getResources().getColor(R.color.star_rating_on_color);
        int offColor = getResources().getColor(R.color.star_rating_off_color);

        // SRC_ATOP tints only each layer's drawn pixels, so the empty stars take the off colour
        // and the filled progress takes the on colour.
        backgroundLayer.setColorFilter(offColor, PorterDuff.Mode.SRC_ATOP);
        progressLayer.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void setCursor(Cursor cursor) {
        // Each cursor row becomes a new ExerciseObject, so setObject's identity check treats every
        // call as a new binding.
        ExerciseObject object = new ExerciseObject();
        object.loadFromCursor(cursor);
        setObject(object);
    }

    public void setPressStateDisabled(boolean disabled) {
        isDisabled = disabled;
        updateBackground();
    }

    private void updateBackground() {
        if (isDisabled) {
            // Resource 0 removes the background entirely, and the disabled state overrides the
            // checked state.
            setBackgroundResource(0);
        }
        else if (checkBox != null && checkBox.isChecked()) {
            // A missing checkbox counts as unchecked, which falls through to the light background.
            setBackgroundResource(R.drawable.cell_background_medium);
        }
        else {
            setBackgroundResource(R.drawable.cell_background_light);
        }
    }

    public void setPlaceholderResource(int placeholderResource) {
        this.placeholderResource = placeholderResource;
    }

    private Drawable getExclamationDrawable() {
        // The mask is tinted with SRC_ATOP, so only its opaque shape takes the colour;
        // getCheckmarkDrawable builds its drawable the same way.
        Drawable mask = getResources().getDrawable(R.drawable.completion_exclamation_mask);
        mask.setColorFilter(getResources().getColor(R.color.exclamation_color), PorterDuff.Mode.SRC_ATOP);
        return mask;
    }

    private Drawable getCheckmarkDrawable() {
        Drawable mask = getResources().getDrawable(R.drawable.completion_checkmark_mask);
        mask.setColorFilter(getResources().getColor(R.color.checkmark_color), PorterDuff.Mode.SRC_ATOP);
        return mask;
    }
}
