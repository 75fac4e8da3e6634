/*
 * Shows one badge as a tile with its title and a remote image, dimmed when the signed-in user has
 * not earned it. setObject stores the badge, sets the title and posts the image load so the view's
 * measured height is known for a square resize. When the image arrives, onImageLoaded checks the
 * cached user's badge list and calls setAchieved to tint or clear the drawable. At bind time the
 * same cached list also drives setHighlighted.
 */
package com.jallafen.android.common.views.profile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateFrameLayout;
import com.lorretor.android.widget.StateImageView;

public class BadgeView extends PressStateFrameLayout implements IPowerViewSetter<BadgeObject>, StateImageView.URLImageListener {

    @PIView
    private StateImageView badgeImage;

    @PIView
    private TextView badgeTitle;

    private BadgeObject mBadge;

    public BadgeView(Context context) {
        super(context);
        setupUI(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_badge);
        setBackgroundColor(Color.WHITE);
        badgeImage.setURLImageListener(this);
    }

    /**
     * Does nothing until the image view holds a drawable, which is why onImageLoaded calls it and
     * setObject does not. Unearned badges get a translucent black SRC_ATOP overlay (alpha 0x99)
     * drawn over the image.
     */
    public void setAchieved(boolean achieved) {

        Drawable d = badgeImage.getImageView().getDrawable();

        if(d != null) {
            if (!achieved) {
                badgeImage.getImageView().setColorFilter(new PorterDuffColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP));
                badgeImage.getImageView().setImageDrawable(d);
            } else {
                // Clears a filter on the drawable itself and the view-level tint set for unearned
                // badges.
                d.setColorFilter(null);
                badgeImage.getImageView().clearColorFilter();
                badgeImage.getImageView().setImageDrawable(d);
            }
        }

    }

    @Override
    public void setObject(final BadgeObject badgeObject) {
        mBadge = badgeObject;
        badgeTitle.setText(badgeObject.getName());
        // Posting waits until badgeImage has been measured. Before that getMeasuredHeight returns
        // 0, and the resize below would have no size.
        badgeImage.post(new Runnable() {
            @Override
            public void run() {
                badgeImage.setImage(badgeObject.getHighResImage_url());
                badgeImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The measured height is used for both sides, so the image is fit into a square as
                // tall as the view.
                badgeImage.resize(badgeImage.getMeasuredHeight(), badgeImage.getMeasuredHeight())
                        .setPlaceHolder(R.color.login_bg_color)
                        .load();
            }
        });
        // The cached badge list holds the earned ids as numbers.
        setHighlighted(!UserInfoCache.getSharedInstance().getData().getBadges().contains(Integer.valueOf(badgeObject.getId())));
    }

    @Override
    public void onImageLoaded(StateImageView imageView) {
        // Relies on setObject having set mBadge, since this callback follows the load that
        // setObject starts.
        setAchieved(UserInfoCache.getSharedInstance().getData().getBadges().contains(Integer.valueOf(mBadge.getUId())));
    }

    @Override
    public void onImageFailed(StateImageView imageView) {

    }
}
