/*
 * Builds the three profile tiles from a User and its plans and binds each one to a
 * ProfileItemCell. refresh rebuilds the tile list and stores the user. isShowingAppUser then
 * compares that user with the signed-in user from UserInfoCache to choose the empty-plan text.
 * getView reports taps, with the tile's position, through the single OnClickListener.
 */
package com.jallafen.android.common.adapters.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.views.ProfileItemCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles of the profile: the user's workout plan, badges and activity page. Empty until refresh is
 * given the user.
 */
public class ProfileAdapter extends BaseAdapter {

    public interface OnClickListener {
        void onClick(int position, ProfileItemCell item);
    }

    /**
     * The activity tile's title; ProfileFragment matches it as this text.
     */
    private static final String ACTIVITY = "Activity";

    private final List<ProfileItemCell.ProfileItem> mItems = new ArrayList<ProfileItemCell.ProfileItem>();
    private User mUser;
    private OnClickListener mOnClickListener;

    public void refresh(User user, List<Plan> plans) {
        // Stored before the tiles are built, because isShowingAppUser reads mUser for the plan
        // text below.
        mUser = user;
        mItems.clear();
        if (user == null) return;

        String planDetail;
        String planImage = null;
        if (plans != null && plans.size() > 0) {
            // Three plans named Strength, Cardio and Yoga give "Strength +2"; one plan gives just
            // its name. The image is always the first plan's.
            planDetail = plans.size() == 1 ? plans.get(0).getName() : plans.get(0).getName() + " +" + (plans.size() - 1);
            planImage = plans.get(0).getSmallPlanImage();
        } else {
            planDetail = isShowingAppUser() ? getString(R.string.profile_find_plan) : getString(R.string.profile_no_plan);
        }
        mItems.add(new ProfileItemCell.ProfileItem(getString(R.string.workout_plan), planDetail, planImage, R.drawable.placeholder_clipboard));

        // A null badge list counts as 0; the count both picks the plural form and fills it in.
        int badges = user.getBadges() == null ? 0 : user.getBadges().size();
        mItems.add(new ProfileItemCell.ProfileItem(getString(R.string.badges),
                Application.getInstance().getResources().getQuantityString(R.plurals.profile_badges_earned, badges, badges),
                null, R.drawable.default_image_lg));

        // The tiles keep this order, plan at 0, badges at 1 and activity at 2, and the positions
        // given to OnClickListener follow it.
        mItems.add(new ProfileItemCell.ProfileItem(ACTIVITY, getString(R.string.profile_activity_detail), null, R.drawable.default_image_lg));
    }

    /**
     * Whether the profile shown is the signed-in user's own.
     */
    public boolean isShowingAppUser() {
        UserInfoObject appUser = UserInfoCache.getSharedInstance().getData();
        // Ids are compared as longs. With no cached signed-in user, or no id on the shown user,
        // this is false, which gives the no-plan text.
        return mUser != null && appUser != null && mUser.getUserId() != null
                && mUser.getUserId().longValue() == appUser.getId();
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ProfileItemCell.ProfileItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ProfileItemCell getView(final int position, View convertView, ViewGroup parent) {
        final ProfileItemCell cell = convertView instanceof ProfileItemCell ? (ProfileItemCell) convertView : new ProfileItemCell(parent.getContext());
        cell.setProfileItem(getItem(position));
        // The listener is set on every bind, so a recycled cell reports its current position
        // rather than the one it was first built for.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) mOnClickListener.onClick(position, cell);
            }
        });
        return cell;
    }

    private static String getString(int id) {
        return Application.getResourceString(id);
    }
}
