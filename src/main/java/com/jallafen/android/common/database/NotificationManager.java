/*
 * Reads the stored notifications on the DBManager background queue and passes them to a receiver,
 * newest first by the time column, but only while a user is logged in. A single shared instance is
 * created lazily on first use.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.NotificationObject;

import java.util.List;

public class NotificationManager extends DBManager<NotificationObject>{

    private static NotificationManager manager;

    public static NotificationManager getSharedInstance() {
        if (manager == null) manager = new NotificationManager();
        return manager;
    }

    public NotificationManager() {
        super(NotificationObject.class);
    }

    /**
     * Returns at once; the query runs later on the background queue.
     */
    public void fetchNotifications(final CollectionReceiver<NotificationObject> notificationObjectCollectionReceiver){
        processOnBackground(new DBRequest(DBRequestInfo.createFetch()) {
            @Override
            public void run() {

                // Stays null, not an empty list, when no user is logged in, so receivers must
                // handle null.
                List<NotificationObject> notificationObjects = null;
                if(UserInfoCache.isLoggedIn())
                    notificationObjects = new Select().from(mObjectClass).orderBy("time DESC").execute();

                // The receiver is called on the background thread, including when the list is
                // null.
                if(notificationObjectCollectionReceiver != null)
                    notificationObjectCollectionReceiver.onCollectionReceived(notificationObjects);

            }
        });
    }

    @Override
    public void requestObject(ObjectReceiver<NotificationObject> objectReceiver, Object... uids) {

    }
}
