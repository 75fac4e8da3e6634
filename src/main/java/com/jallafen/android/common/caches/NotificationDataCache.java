package com.jallafen.android.common.caches;

import com.jallafen.android.common.push.DSNotification;

import java.util.HashMap;

/**
 * The pushes received and not yet opened, grouped by notification type.
 */
public class NotificationDataCache extends SingleObjectCache<HashMap<String, DSNotification>> {
    private static NotificationDataCache cache;

    public static NotificationDataCache getSharedInstance() {
        if (cache == null) {
            cache = new NotificationDataCache();
        }
        return cache;
    }

    public NotificationDataCache() {
        super("notificationdata");
    }

    /**
     * Never null: with nothing stored an empty map is kept in memory, and written by the next save.
     */
    @Override
    public synchronized HashMap<String, DSNotification> getData() {
        if (super.getData() == null) {
            // The empty map is set in the field, so later puts go into the map that save writes.
            mObject = new HashMap<String, DSNotification>();
        }
        return mObject;
    }

    public synchronized void put(String type, DSNotification notification) {
        // A new push replaces the earlier one of the same type, so only the latest per type is
        // kept. It is saved at once.
        getData().put(type, notification);
        save();
    }
}
