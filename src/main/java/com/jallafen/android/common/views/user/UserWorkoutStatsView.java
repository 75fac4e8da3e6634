/*
 * Stat strip for workouts, showing time, weight, distance, calories and a hidden points value,
 * each with a tinted icon above its text, all behind a blur layer whose look depends on login
 * state. Values come from setStats(UserWorkout), from setStatsObject, or from setWorkoutIds, which
 * fetches the listed workouts via UserWorkout.index and shows their sums. Every path ends in the
 * private setStats, which formats each field into its text view.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Event;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.BlurView;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class UserWorkoutStatsView extends FrameLayout {

    @PIView
    private TypefacedTextView logTimer, logWeight, logDistance, logCalories, logPoints;

    @PIView
    private BlurView blurView;

    /**
     * Ids from the last setWorkoutIds call, compared with the next call's ids to skip repeat
     * fetches.
     */
    List<Long> workoutIds;

    public interface UserStatsChangedListener {
        void userStatsChanged(List<Event> events);
    }

    public UserWorkoutStatsView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserWorkoutStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserWorkoutStatsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_stats);
        // The points cell stays hidden, though setStats still writes its text.
        logPoints.setVisibility(GONE);
    }

    /**
     * One of five matching setups. Each tints its icon with stats_icon_light_color using SRC_ATOP
     * and places it above its text.
     */
    @PIMethod
    private void setupLogTimer(TextView logTimer) {
        Drawable timeIcon = getResources().getDrawable(R.drawable.stat_time_mask);
        timeIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logTimer.setCompoundDrawablesWithIntrinsicBounds(null, timeIcon, null, null);
    }

    @PIMethod
    private void setupLogWeight(TextView logWeight) {
        Drawable lbsIcon = getResources().getDrawable(R.drawable.stat_lbs_mask);
        lbsIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logWeight.setCompoundDrawablesWithIntrinsicBounds(null, lbsIcon, null, null);
    }

    @PIMethod
    private void setupLogDistance(TextView logDistance) {
        Drawable milesIcon = getResources().getDrawable(R.drawable.stat_miles_mask);
        milesIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logDistance.setCompoundDrawablesWithIntrinsicBounds(null, milesIcon, null, null);
    }

    @PIMethod
    private void setupLogCalories(TextView logCalories) {
        Drawable calsIcon = getResources().getDrawable(R.drawable.stat_cals_mask);
        calsIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logCalories.setCompoundDrawablesWithIntrinsicBounds(null, calsIcon, null, null);
    }

    @PIMethod
    private void setupLogPoints(TextView logPoints) {
        Drawable pointsIcon = getResources().getDrawable(R.drawable.stat_points_mask);
        pointsIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        logPoints.setCompoundDrawablesWithIntrinsicBounds(null, pointsIcon, null, null);
    }

    /**
     * Signed-out users get the blur turned on at 25% opacity; signed-in users get no blur and full
     * opacity.
     */
    @PIMethod
    private void setupBlurView(BlurView blurView) {
        blurView.setBlurEnabled(!UserInfoCache.isLoggedIn());
        if (!UserInfoCache.isLoggedIn()) {
            blurView.setAlpha(0.25f);
        } else {
            blurView.setAlpha(1f);
        }
    }

    /**
     * Takes seconds, formatted by DateUtils as minutes and seconds.
     */
    public void setTime(long timeDeltaSeconds) {
        this.logTimer.setText(DateUtils.getMinuteSecondDisplay(timeDeltaSeconds));
    }

    public void setStatsObject(UserWorkoutFormObject s) {
        // The form's total time is divided by 1000, i.e. taken as milliseconds and passed on as
        // seconds, so 90500 becomes 90. Workout totals from UserWorkout pass through unchanged.
        setStats(s.getTotalWorkoutTime() / 1000L, s.getWeight(), s.getDistance(), s.getCalories(), s.getPoints());
    }

    public void setStats(UserWorkout w) {
        setStats(w.getTotalTime(), w.getTotalWeight(), w.getTotalDistance(), w.getTotalCalories(), w.getTotalPoints());
    }

    public void setWorkoutIds(List<Long> workoutIds) {
        // Ids are compared as comma-joined strings, so [3, 7] becomes "3,7". Null maps to ",", so
        // null followed by null is skipped, while an empty list joins to "" and differs from null.
        String existingWorkoutIds = null == this.workoutIds ? "," : Joiner.on(",").join(this.workoutIds);
        String newWorkoutIds = null == workoutIds ? "," : Joiner.on(",").join(workoutIds);

        // if this is a duplicate call of the same ids, do nothing
        if (existingWorkoutIds.equals(newWorkoutIds)) {
            return;
        }

        this.workoutIds = workoutIds;

        // clear out stats
        setStats(0l, 0.0d, 0.0d, 0l, 0l);

        // no ids, no go
        if (workoutIds == null || workoutIds.size() < 1) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("with_ids", Joiner.on(",").join(workoutIds));
        // Sends the ids as one comma-joined "with_ids" parameter and asks the Api for its
        // PriorityFresh cache policy.
        UserWorkout.index(params, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback<Api.ApiResponse<List<UserWorkout>>>() {
            @Override
            public void onDone(Api.ApiResponse<List<UserWorkout>> result) {
                long totalTime = 0, totalCalories = 0, totalPoints = 0;
                double totalWeight = 0, totalDistance = 0;
                // Sums each field over all returned workouts, then makes a single setStats call.
                for (UserWorkout b : result.getResult()) {
                    totalTime += b.getTotalTime();
                    totalWeight += b.getTotalWeight();
                    totalDistance += b.getTotalDistance();
                    totalCalories += b.getTotalCalories();
                    totalPoints += b.getTotalPoints();
                }
                setStats(totalTime, totalWeight, totalDistance, totalCalories, totalPoints);
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable throwable) {
                // A failure is only logged, so the view keeps the zeros set above.
                Log.e("UserWorkoutStatsView", "" + throwable.getMessage());
                Log.e("UserWorkoutStatsView", "" + Log.getStackTraceString(throwable));
            }
        });

    }

    /**
     * Time goes through getMinuteSecondDisplay. Calories get a literal " cals" suffix after
     * getThousands, and points use getPointsString.
     */
    private void setStats(long totalTime, double totalWeight, double totalDistance, long totalCalories, long totalPoints) {
        this.logTimer.setText(DateUtils.getMinuteSecondDisplay(totalTime));
        this.logWeight.setText(UnitsWrapper.getResolvedWeightString(totalWeight));
        this.logPoints.setText(UnitsWrapper.getPointsString(totalPoints, false));
        this.logDistance.setText(UnitsWrapper.getResolvedDistanceString(totalDistance, false));
        this.logCalories.setText(UnitsWrapper.getThousands(totalCalories) + " cals");
    }

    public void refresh() {
          // Re-reads login state so the blur matches after a sign-in or sign-out.
          setupBlurView(blurView);
    }

}
