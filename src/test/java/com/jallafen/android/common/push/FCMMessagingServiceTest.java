/*
 * Drives FCMMessagingService.onMessageReceived directly with data-only pushes and reads what it
 * posts through Robolectric's shadow NotificationManager. Two pieces of shared state shape the
 * result: UserSettingsCache, whose push_notifications flag decides whether anything is shown, and
 * NotificationDataCache, which keeps a count for each push type. The order of steps matters: the
 * settings are replaced before each batch of pushes, and the per-type counts are erased before the
 * first push.
 */
package com.jallafen.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.RemoteMessage;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.objects.user.UserSettingsObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FCMMessagingServiceTest {

    /**
     * Builds a RemoteMessage from a plain data map. The time value is also the last path segment
     * of the url, so the intent behind the notification shows which push it came from.
     */
    private static RemoteMessage push(String type, String message, String time) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", "Fitness");
        data.put("message", message);
        data.put("time", time);
        data.put("url", "http://127.0.0.1:38080/workouts/" + time);
        return new RemoteMessage(data);
    }

    /**
     * Replaces the cached user settings with an object holding only the push_notifications flag,
     * so the service sees exactly the state the test sets.
     */
    private static void pushNotifications(boolean on) {
        JSONObject settings = new JSONObject();
        settings.put("push_notifications", on);
        UserSettingsCache.getSharedInstance().setData(new UserSettingsObject(settings));
    }

    @Test
    public void pushesPostOneNotificationGroupedByType() {
        // Starts the per-type counts from empty, so the expected count of 2 comes only from this
        // test's pushes.
        NotificationDataCache.getSharedInstance().erase();
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));

        // With pushes switched off, the next push must post nothing, which the size check of 0
        // confirms.
        pushNotifications(false);
        service.onMessageReceived(push("comment", "Ignored", "1"));
        assertEquals(0, notifications.size());

        pushNotifications(true);
        service.onMessageReceived(push("comment", "Nice lift", "2"));
        service.onMessageReceived(push("follower", "Riley follows you", "3"));
        service.onMessageReceived(push("comment", "Great set", "4"));

        // One notification, replaced by each push, telling about all pushes of the last one's type.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(0);
        // Two "comment" pushes arrived (times 2 and 4). The follower push in between is counted
        // under its own type, so the number stays 2.
        assertEquals(2, shown.number);
        // The big text lists the comment messages newest first, "Great set" (time 4) above "Nice
        // lift" (time 2), and leaves out the follower message.
        assertEquals("Great set\nNice lift", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The follower type keeps its own count of 1 in the cache, even though its notification
        // was replaced.
        assertEquals(1, NotificationDataCache.getSharedInstance().getData().get("follower").getNotificationCount());

        // Opening it tells the app which push and which group it was.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The content intent carries the url, time and type of the newest push (time 4), not of
        // the first one.
        assertEquals("http://127.0.0.1:38080/workouts/4", open.getStringExtra("notificationUrl"));
        assertEquals("4", open.getStringExtra("time"));
        assertEquals("comment", open.getStringExtra("type"));
    }
}
