/*
 * Notification button made of an icon and a count badge, with a fixed 48dp height. After layout it
 * widens the icon to be at least as wide as it is tall. setNotificationCount writes the number and
 * hides the badge when the number is zero. invokeClick fires this view's click listener directly,
 * using callOnClick on API 15 and above and reflection on older levels.
 */
package com.jallafen.android.common.views.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widget.PressStateRelativeLayout;

import java.lang.reflect.Field;

public class NotificationBadgeView extends PressStateRelativeLayout {

    @PIView
    private ImageView image;

    @PIView
    private TextView badgeImage;

    public NotificationBadgeView(Context context) {
        super(context);
        setupUI(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public NotificationBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_notification_badge);
        //hard code button height
        int height = DeviceInfo.dip(48, context);

        // Width wraps the content while the height is fixed to the 48dp value just converted to
        // pixels for this device.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));

        // Posted so that it runs after the first layout pass, when the icon's measured height is
        // known.
        image.post(new Runnable() {
            @Override
            public void run() {
                // View.getMinimumHeight exists only from API 16, so older devices use the measured
                // height instead. Either way the minimum width matches the height, making the icon
                // at least square.
                if (DeviceInfo.isAboveOrEqualToApiLevel(16)) {
                    image.setMinimumWidth(image.getMinimumHeight());
                } else {
                    image.setMinimumWidth(image.getMeasuredHeight());
                }
            }
        });
    }

    public void setNotificationCount(int count) {
        // For example, a count of 3 shows "3", and a count of 0 hides the badge. Negative counts
        // are shown as written.
        badgeImage.setText("" + count);
        ViewUtils.setViewVisibilityWithCondition((count != 0), badgeImage);
    }

    @TargetApi(15)
    public void invokeClick() {
        // invoke the click of this view
        if (DeviceInfo.isAboveOrEqualToApiLevel(15)) {
            // callOnClick runs the registered listener without any touch or press feedback.
            callOnClick();
        } else {
            // Below API 15 the listener is read from View's private fields, first mListenerInfo
            // and then its mOnClickListener. Any reflection error is logged and the click is
            // skipped.
            try {
                // get the private mListenerInfo object via reflection
                Field field = View.class.getDeclaredField("mListenerInfo");
                // The field is private, so it has to be made accessible before field.get can read
                // it.
                field.setAccessible(true);

                // make sure it isn't null
                if (field != null) {
                    Object target = field.get(this);

                    // make sure it isn't null
                    if(target != null) {
                        // get onClickListener
                        View.OnClickListener onClickListener = (View.OnClickListener) target.getClass().getDeclaredField("mOnClickListener").get(target);
                        if (onClickListener != null) {
                            // fire onclick
                            onClickListener.onClick(this);
                        }
                    }
                }
            } catch(Exception e) {
                // Failures are logged only, so a click that cannot be fired has no effect.
                FZLog.throwable("NotificationBadgeView", e);
            }
        }
    }
}
