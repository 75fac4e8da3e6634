package com.jallafen.android.common.responses;

import android.content.Intent;

import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.push.DSInnerNotification;
import com.jallafen.android.common.push.DSNotification;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.utils.NavigationMediator;
import com.lorretor.android.util.StringUtils;

public class NotificationResponseHelper {

    /**
     * Navigates to the notification's deep link and marks it read unless several notifications
     * of the same type are cached; in that case the intent is flagged to show the notifications.
     * The notification type is removed from the cache either way.
     *
     * @return true if the intent was navigated
     */
    public static boolean applyNotificationIntent(Intent intent) {
        boolean navigated = false;
        String deepLink = intent.getStringExtra("notificationUrl");
        long notificationId = 0;
        if (intent.hasExtra("time"))
            notificationId = Long.valueOf(StringUtils.stringSanitize(intent.getStringExtra("time")));
        String notificationType = getNotificationTypeForIntent(intent);
        DSNotification notification = NotificationDataCache.getSharedInstance().getData().get(notificationType);
        // A null cache entry or a count of 0 or 1 counts as a single notification and navigates
        // straight to the deep link.
        if (notification == null || !(notification.getNotificationCount() > 1)) {
            NavigationMediator.navigate(intent, deepLink, true);
            // An id of 0 means no "time" extra was present, so nothing is marked read; the same id
            // is passed as both ends of the range.
            if (notificationId != 0) {
                UserRequest.readNotifications(notificationId, notificationId);
            }
            navigated = true;
        } else {
            // With several cached notifications of this type the caller shows the list instead,
            // and false is returned.
            intent.putExtra("ShowNotification", true);
        }

        // remove notifications from cache regardless we "read" them / show them or not
        NotificationDataCache.getSharedInstance().getData().remove(notificationType);
        // Removal is persisted at once so a relaunch does not regroup notifications already
        // handled.
        NotificationDataCache.getSharedInstance().save();

        return navigated;
    }

    /**
     * Intents without a "type" extra fall into the shared "general" bucket, matching
     * getNotificationTypeForNotification.
     */
    public static String getNotificationTypeForIntent(Intent intent) {
        if (intent.hasExtra("type"))
            return intent.getStringExtra("type");
        return "general";
    }

    public static String getNotificationTypeForNotification(DSInnerNotification notification) {
        if (StringUtils.stringNotNullOrEmpty(notification.getType()))
            return notification.getType();
        return "general";
    }
}
