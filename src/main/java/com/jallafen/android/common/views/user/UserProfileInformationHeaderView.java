/*
 * Profile header for a given User, showing the nested points view, about text, rank, points,
 * follower counts, membership length, a one-line biometrics summary and a row of icon stats.
 * setupUI only inflates the layout. refresh(user) fills every part and can be called again,
 * because the stats row is rebuilt rather than appended to. The user must not be null, since
 * refresh reads its fields directly.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.TwoTextView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;

import java.text.NumberFormat;

public class UserProfileInformationHeaderView extends RelativeLayout {

    @PIView
    private UserPointsView userPointsView;

    @PIView
    private TextView userAboutMe;

    @PIView
    private TextView userMembershipLength;

    @PIView
    private TwoTextView rank;

    @PIView
    private TwoTextView points;

    @PIView
    private TwoTextView userFollowers;

    @PIView
    private TwoTextView userFollowing;

    @PIView
    private TextView userBiometrics;

    @PIView
    private LinearLayout userStatsLayout;

    @PIView
    private View statsView;
    
    public UserProfileInformationHeaderView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserProfileInformationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserProfileInformationHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_profile_header);
        statsView.setVisibility(View.GONE);
    }

    public void refresh(final User user) {

        // Recolors the nested points view for this header's light background before refreshing it.
        userPointsView.getPointsForUser().setTextColor(getResources().getColor(R.color.exercise_detail_grey));
        userPointsView.getUserName().setTextColor(getResources().getColor(android.R.color.black));

        // The points view shows the profile's user, not the signed-in one.
        userPointsView.refresh(user);

        // Empty about text hides both the text and the divider that goes with it.
        if(StringUtils.stringNotNullOrEmpty(user.getAboutMe())) {
            userAboutMe.setText(user.getAboutMe());
        } else {
            ViewUtils.setViewsGone(userAboutMe);
            ViewUtils.setViewsGone(this, R.id.userDivider);
        }

        initTwoText(rank, "" + NumberFormat.getInstance().format(user.getRank()), R.string.rank);

        initTwoText(points, UnitsWrapper.getThousands(user.getPoints()), R.string.points);

        setMembershipLength(user);

        userFollowers.setMainText("" + user.getFollowerCount());
        String followers = getResources().getString(R.string.user_followers);
        // singular form: drop the trailing character
        if(user.getFollowerCount() == 1) {
            followers = followers.substring(0, followers.length() - 1);
        }
        userFollowers.setSubText(followers);;
        // Main value at 19 and label at 12, the same sizes initTwoText gives the rank and points
        // cells.
        userFollowers.setTextSizes(19, 12);

        userFollowing.setMainText("" + user.getFollowingCount());
        userFollowing.setSubText(getResources().getString(R.string.user_following));
        userFollowing.setTextSizes(19, 12);

        setUserBiometrics(user);

        setUserStats(user);
    }

    /**
     * Shared setup for the rank and points cells: press feedback turned off, a bold Roboto main
     * value and an upper-cased label.
     */
    private void initTwoText(TwoTextView view, String mainText, int subTextResId) {
        view.setPressStateDisabled(true);

        view.setTextSizes(19, 12);
        view.setMainText(mainText);
        TypefacedTextView main = view.getMainText();
        main.setFontName(Application.getResourceString(R.string.font_roboto_regular), Typeface.BOLD);

        view.setSubText(getResources().getString(subTextResId).toUpperCase());
    }

    /**
     * Builds the summary by appending only the parts that are set: gender with a trailing space,
     * height when above 0, rounded weight with its units when above 0, then age. For example,
     * weight 80.6 alone gives " 81 " followed by the units string.
     */
    private void setUserBiometrics(User user) {

        String biometrics = "";

        if(StringUtils.stringNotNullOrEmpty(user.getGender())) {
            biometrics = user.getGender() + " ";
        }

        if(user.getHeight() > 0) {
            biometrics += UnitsWrapper.getUserHeight(user.getHeight());
        }

        if(user.getWeight() > 0)  {
            biometrics += " " + Math.round(user.getWeight()) + " " + UnitsWrapper.getWeightUnitsString();
        }

        // A birthdate of 0 millis is treated as unset. getBirthdate must not return null here.
        if(user.getBirthdate().getMillis() != 0) {
            biometrics += DateUtils.getAge(user.getBirthdate().getMillis());
        }

        userBiometrics.setText(biometrics);
    }

    private void setUserStats(User user) {

        // Clearing first keeps repeated refresh calls from stacking duplicate rows. Four cells
        // follow: workouts, total weight, cardio distance and calories.
        userStatsLayout.removeAllViews();

        userStatsLayout.addView(getStatsText(UnitsWrapper.getThousands(user.getNumWorkouts()) + " " + getResources().getString(R.string.workouts), R.drawable.profile_time_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getResolvedWeightString(user.getTotalWeight()), R.drawable.profile_lbs_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getResolvedDistanceString(user.getTotalCardio(), false), R.drawable.profile_miles_mask));
        userStatsLayout.addView(getStatsText(UnitsWrapper.getThousands(user.getTotalCalories()) + " " + getResources().getString(R.string.calories), R.drawable.profile_cals_mask));
    }

    /**
     * Builds one stat cell as bold text with a tinted icon on its left. Weight 1 with wrap_content
     * makes the cells share the row's leftover width equally.
     */
    private TypefacedTextView getStatsText(String statsText, int resourceId) {

        TypefacedTextView t = new TypefacedTextView(getContext());
        t.setText(statsText);
        t.setFontName(getResources().getString(R.string.font_roboto_regular), Typeface.BOLD);
        t.setCompoundDrawablePadding(DeviceInfo.dip(10, getContext()));

        Drawable timeIcon = getResources().getDrawable(resourceId);
        timeIcon.setColorFilter(getResources().getColor(R.color.stats_icon_light_color), PorterDuff.Mode.SRC_ATOP);
        t.setCompoundDrawablesWithIntrinsicBounds(timeIcon, null, null, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        int padding = DeviceInfo.dip(5, getContext());
        t.setPadding(0, padding, 0, padding);
        t.setLayoutParams(params);

        return t;
    }

    public void setMembershipLength(User user) {
        // Joins the "member for" label, a space, and DateUtils' formatting of the account creation
        // time.
        userMembershipLength.setText(getResources().getString(R.string.member_for) + " " + DateUtils.getMembershipLength(user.getCreatedAt().getMillis()));
    }
}
