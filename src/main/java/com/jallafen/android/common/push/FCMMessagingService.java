/*
 * Turns each incoming Firebase data message into a system notification, but only when cached user
 * settings exist and have push notifications enabled. The payload map becomes a
 * DSInnerNotification, and its type picks a DSNotification entry in NotificationDataCache. The
 * message is added to that entry and the entry written back, so the shown count and expanded text
 * come from the accumulated entry. All notifications use id 0, so each new one replaces the one on
 * screen. Tapping it launches MainActivity with the url, time and type as extras.
 */
package com.jallafen.android.common.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessagingService";
    private static final String NOTIFICATION_CHANNEL_ID = "com.disciplineuntamed.elevate.store.FCMMessagingService";

    private NotificationManager mManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages arriving before user settings are cached are dropped, not queued.
        if (!UserSettingsCache.getSharedInstance().hasData()) {
            return;
        }

        if (!UserSettingsCache.getSharedInstance().getData().isPush_notifications()) {
            return;
        }

        Log.d(TAG, "Message Data: " + remoteMessage.getData());
        DSInnerNotification notification = new DSInnerNotification(remoteMessage.getData());

        sendNotification(notification);
    }

    /**
     * Create and show a notification for the received push message.
     *
     * @param notification push message received.
     */
    private void sendNotification(DSInnerNotification notification) {
        Context application = Application.getInstance();

        mManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating one again with the same id leaves a single
        // channel, so doing it per message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "All Notifications", importance);
            channel.setDescription("All Notifications");
            mManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(application, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("notificationUrl", notification.getUrl());
        // The url extra is set even when null, but time only when present.
        if (notification.getTime() != null) intent.putExtra("time", notification.getTime());
        intent.putExtra("type", NotificationResponseHelper.getNotificationTypeForNotification(notification));

        long t = System.currentTimeMillis();
        // Keeps the low 28 bits of the clock so the int cast is never negative (0 to 268435455);
        // distinct request codes stop FLAG_UPDATE_CURRENT from rewriting an earlier notification's
        // extras, except for messages in the same millisecond.
        long lIntentTag = t & 0xfffffffL;
        int pendingIntentTag = (int) lIntentTag;

        PendingIntent pendingIntent = PendingIntent.getActivity(application, pendingIntentTag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentText(notification.getMessage())
                .setContentTitle(notification.getTitle())
                .setAutoCancel(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent);

        String notificationType = NotificationResponseHelper.getNotificationTypeForNotification(notification);
        // Same type key as the "type" extra; a type with no cached entry yields null and a fresh
        // DSNotification.
        DSNotification ds = NotificationDataCache.getSharedInstance().getData().get(notificationType);

        if (ds == null) {
            ds = new DSNotification();
        }

        ds.addNotification(notification);

        // Written back so the next message of this type builds on this one.
        NotificationDataCache.getSharedInstance().put(notificationType, ds);

        int count = ds.getNotificationCount();

        String text = ds.getContentText();

        builder.setNumber(count).setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // The fixed id 0 means a message of any type replaces the previous notification.
        mManager.notify(0, builder.build());

    }
}
