/*
 * Shows a user's nickname, avatar, the points still needed for the next level and a bar for
 * progress through the current level. refresh resolves the user, either the one passed in or
 * User.currentUser, and fills all parts on the UI thread. setUserProgress hands the bar to
 * ProgressRunner, which animates it through the shared Handler. Guests get a placeholder avatar,
 * and the points text and bar are hidden for them.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.RoundedTransformation;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateLinearLayout;
import com.lorretor.android.widget.StateImageView;

public class UserPointsView extends PressStateLinearLayout {

    /**
     * Shared by every instance and built once when the class loads from a 3dp value, so
     * Application.getInstance must already return the app by then.
     */
    public static RoundedTransformation mTransformation;

    static {
        mTransformation = new RoundedTransformation(DeviceInfo.dip(3, Application.getInstance()), 0);
    }

    @PIView
    private TextView userName, pointsForUser;

    @PIView
    private StateImageView image;

    @PIView
    private ProgressBar progressUserPoints;

    /**
     * Last requested bar value in thousandths, where completion 1.0 gives 1000. ProgressRunner
     * reads it again on each step.
     */
    private int mTargetProgress;
    /**
     * Bound to the looper of the thread that constructs the view, and every progress step runs
     * there.
     */
    private Handler mHandler = new Handler();

    public UserPointsView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserPointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserPointsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_points);
        // Both stay hidden until refresh finds a user.
        pointsForUser.setVisibility(GONE);
        progressUserPoints.setVisibility(GONE);
    }

    protected void setUserName(String name) {
        userName.setText(name);
    }

    protected void setUserPoints(long pointsUntilNextLevel, int level) {
        // For example, 1500 points remaining at level 4 gives getThousands(1500) followed by "
        // Points to Level 5".
        pointsForUser.setText(UnitsWrapper.getThousands(pointsUntilNextLevel) + " Points to Level " + (level + 1));
    }

    /**
     * Scales completion to thousandths, so 0.375 becomes 375. An unchanged value starts nothing,
     * while a new one restarts the animation from 0.
     */
    protected void setUserProgress(double levelCompletion) {
        int progress = (int) (levelCompletion * 1000);
        if (progress != mTargetProgress) {
            mTargetProgress = progress;
            mHandler.post(new ProgressRunner(0));
        }
    }

    /**
     * Animates the bar from start toward mTargetProgress in steps of 10 every 20 ms, e.g. 375 takes
     * 38 steps, about 0.75 s. Each step reads mTargetProgress again, so a newer target set in
     * between is respected.
     */
    private class ProgressRunner implements Runnable {
        private final int start;
        ProgressRunner(int start) {
            this.start = start;
        }
        @Override
        public void run() {
            if (start >= mTargetProgress) {
                progressUserPoints.setProgress(mTargetProgress);
                mHandler.removeCallbacks(this);
            } else {
                progressUserPoints.setProgress(start);
                mHandler.postDelayed(new ProgressRunner(start + 10), 20);
            }
        }
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * Shows the given user, or the signed-in one when it is null.
     */
    public void refresh(final User user) {
        // The background task only posts back to this view, so every read of the user and every
        // view update happens on the UI thread.
        BackgroundExecutor.processOnBackground(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Resolved inside the posted task, so the signed-in user is looked up at
                        // the moment the UI updates.
                        final User u = user != null ? user : User.currentUser();
                        if (u != null) {
                            setUserName(u.getNickname());
                            pointsForUser.setVisibility(VISIBLE);
                            progressUserPoints.setVisibility(VISIBLE);

                            if (User.currentUser() != null){
                                boolean isPremium = User.currentUser().getIsPremium();
                            }
                            setUserPoints(u.getPointsUntilNextLevel(), u.getLevel().intValue());

                            setUserProgress(u.getLevelCompletion());
                            // The avatar is only loaded when a URL is present; otherwise the image
                            // keeps whatever it already showed.
                            if (StringUtils.stringNotNullOrEmpty(u.getImageUrl())) {

                                image.setImage(u.getImageUrl())
                                        .transform(mTransformation)
                                        .setPlaceHolder(R.drawable.profile_image_placeholder)
                                        .setCenterCrop()
                                        .resize((int) getResources().getDimension(R.dimen.user_profile_img_width), (int) getResources().getDimension(R.dimen.user_profile_img_height))
                                        .noFade()
                                        .load();

                            }
                        } else {
                            // Guest state: generic name, hidden points and bar, and the
                            // placeholder avatar with the same rounding.
                            setUserName(Application.getInstance().getString(R.string.guest));
                            ViewUtils.setViewsGone(progressUserPoints, pointsForUser);
                            image.setImage(R.drawable.profile_image_placeholder)
                                    .transform(mTransformation)
                                    .load();
                        }
                    }
                });
            }
        });
    }


    public TextView getUserName() {
        return userName;
    }

    public TextView getPointsForUser() {
        return pointsForUser;
    }

    public StateImageView getImage() {
        return image;
    }

    public ProgressBar getProgressUserPoints() {
        return progressUserPoints;
    }
}
