/*
 * Menu header showing the signed-in user's level, rank and points from UserInfoCache, together
 * with a nested UserPointsView. setupUI inflates the layout and colors the cells once. refresh
 * must be called to fill in the values, and it shows dashes when the cache has no user data.
 */
package com.jallafen.android.common.views.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.TwoTextView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.text.NumberFormat;

public class UserMenuView extends RelativeLayout {

    @PIView
    private TwoTextView level, rank, points;

    @PIView
    private UserPointsView userPointsView;

    @PIView
    private View statsView;

    public UserMenuView(Context context) {
        super(context);
        setupUI(context);
    }

    public UserMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public UserMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_user_menu);
        setTextColors(context, level, rank, points);
        userPointsView.getPointsForUser().setTextColor(context.getResources().getColor(android.R.color.white));
        statsView.setVisibility(View.GONE);
    }

    /**
     * Gives each stat cell an orange main value over a grey label.
     */
    private void setTextColors(Context context, TwoTextView... views) {
        for(TwoTextView view : views) {
            view.setMainTextColor(context.getResources().getColor(R.color.menu_player_stats_orange));
            view.setSubTextColor(context.getResources().getColor(R.color.menu_player_stats_grey));
        }
    }

    /**
     * Reads the cache on every call, so calling it after the cache changes shows the current
     * values. It also refreshes the nested points view for the signed-in user.
     */
    public void refresh() {

        final UserInfoObject u = UserInfoCache.getSharedInstance().getData();

        userPointsView.refresh();

        level.setSubText(getResources().getString(R.string.level));
        rank.setSubText(getResources().getString(R.string.rank).toUpperCase());
        points.setSubText(getResources().getString(R.string.points).toUpperCase());

        level.setPressStateDisabled(true);
        rank.setPressStateDisabled(true);
        points.setPressStateDisabled(true);

        if (u != null) {
            level.setMainText("" + u.getLevel());
            // NumberFormat groups digits by the default locale, e.g. a rank of 12345 becomes
            // "12,345" in an English locale.
            rank.setMainText("" + NumberFormat.getInstance().format(u.getRank()));
            points.setMainText("" + UnitsWrapper.getThousands(u.getPoints()));
        } else {
            // With no cached user, placeholders replace any values shown earlier.
            level.setMainText("---");
            rank.setMainText("---");
            points.setMainText("---");
        }
    }
}
