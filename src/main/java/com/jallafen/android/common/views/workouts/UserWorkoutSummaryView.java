/*
 * Inflates a horizontal row over a white background and fills it from one UserWorkout: the trimmed
 * name, a long-form date whose line is hidden when empty, and an image loaded at a fixed size with
 * the default picture as placeholder and error image.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.UserWorkout;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;

/**
 * Header of the workout details list: the workout's image, name and date.
 */
public class UserWorkoutSummaryView extends LinearLayout {

    @PIView
    private StateImageView mainImageView;

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView dateTextView;

    public UserWorkoutSummaryView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserWorkoutSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(android.R.color.white);
        PowerInflater.inflate(this, context, R.layout.view_user_workout_summary);
    }

    public void setUserWorkout(UserWorkout userWorkout) {
        // A null name shows as empty text; otherwise leading and trailing spaces are trimmed.
        nameTextView.setText(userWorkout.getName() == null ? "" : userWorkout.getName().trim());

        // The pattern asks for the full weekday and month names, the day without padding and a
        // four-digit year.
        String date = userWorkout.formatWorkoutDate("EEEE, MMMM d, yyyy");
        dateTextView.setText(date);
        // GONE rather than INVISIBLE, so an empty date takes no space in the row.
        dateTextView.setVisibility(date.length() > 0 ? View.VISIBLE : View.GONE);

        // Without an image of its own the workout shows the large default picture.
        if (StringUtils.stringNotNullOrEmpty(userWorkout.getImageUrl())) mainImageView.setImage(userWorkout.getImageUrl());
        else mainImageView.setImage(R.drawable.default_image_lg);
        // Both dimensions are cast down to whole pixels before the image is resized to them.
        int width = (int) getResources().getDimension(R.dimen.workout_summary_image_width);
        int height = (int) getResources().getDimension(R.dimen.workout_summary_image_height);
        mainImageView.resize(width, height).setPlaceHolder(R.drawable.default_image_lg).setError(R.drawable.default_image_lg).load();
    }
}
