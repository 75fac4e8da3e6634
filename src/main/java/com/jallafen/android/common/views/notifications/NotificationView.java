/*
 * Binds one NotificationObject into a row with an avatar, an HTML message and a relative time. The
 * avatar is the notification's own user image, or else the cached profile image of the signed-in
 * user. It is loaded at a fixed size with a placeholder and an error image, and the row is shaded
 * by read state. setupUI inflates the layout, and setObject fills it each time the row is bound.
 */
package com.jallafen.android.common.views.notifications;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.user.UserPointsView;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.StateImageView;
import com.lorretor.android.widgets.TypefacedTextView;

public class NotificationView extends RelativeLayout implements IPowerViewSetter<NotificationObject>{

    @PIView
    private StateImageView image;

    @PIView
    private TypefacedTextView message;

    @PIView
    private TypefacedTextView timeDisplay;

    public NotificationView(Context context) {
        super(context);
        setupUI(context);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_notifications);
    }

    @Override
    public void setObject(NotificationObject notification) {
        // If the notification has no user image of its own, the signed-in user's cached profile
        // image is used as a fallback.
        if(StringUtils.stringNotNullOrEmpty(notification.getUserimage())) {
            // Every backslash-slash pair in the image string is removed before it is passed on as
            // the image source.
            image.setImage(notification.getUserimage().replace("\\/", ""));
        } else {
            // If the user cache holds no data, no source is set, but the load below still runs
            // with the placeholder and error image.
            UserInfoObject userInfo = UserInfoCache.getSharedInstance().getData();
            if(userInfo != null) {
                image.setImage(userInfo.getProfile_image());
            }
        }

        //resize the image and apply placeholder, transformation and error image
        image.noFade().resize((int) getResources().getDimension(R.dimen.notification_image_width),
                (int) getResources().getDimension(R.dimen.notification_image_height))
                .setPlaceHolder(R.drawable.default_image_sm)
                .transform(UserPointsView.mTransformation)
                .setError(R.drawable.default_image_sm)
                .load();

        // The notification text is rendered as HTML, so markup in it shows as styled text rather
        // than raw tags.
        message.setText(Html.fromHtml(notification.getString()));

        // The formatting of the time into display text is done by DateUtils.
        timeDisplay.setText(DateUtils.getNotificationTimeString(notification.getTime()));

        // Read notifications use the light cell color and unread ones use the medium color. The
        // row and the avatar always get the same color so the image blends into its background.
        if(notification.isRead()) {
            image.setBackgroundColor(Application.getColorForResource(R.color.cell_normal_light_background_color));
            setBackgroundColor(Application.getColorForResource(R.color.cell_normal_light_background_color));
        } else {
            image.setBackgroundColor(Application.getColorForResource(R.color.cell_normal_medium_background_color));
            setBackgroundColor(Application.getColorForResource(R.color.cell_normal_medium_background_color));
        }
    }
}
