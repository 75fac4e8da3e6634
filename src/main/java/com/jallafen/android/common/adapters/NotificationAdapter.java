package com.jallafen.android.common.adapters;

import com.activeandroid.interfaces.CollectionReceiver;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.views.notifications.NotificationView;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.Collections;
import java.util.List;

/**
 * The signed-in user's notifications, newest first: the stored ones merged with the server's.
 * Empty until the first refresh answers.
 */
public class NotificationAdapter extends PowerObjectViewAdapter<List<NotificationObject>, NotificationObject, NotificationView> {

    public NotificationAdapter() {
        super(NotificationView.class);
    }

    /**
     * Reloads the list, then runs the callback (when given). A failed request keeps the rows shown.
     */
    public void refresh(final Runnable callback) {
        // Every call sends a new request. Each answer replaces the rows in the order the answers
        // arrive.
        UserRequest.getUserNotifications(new CollectionReceiver<NotificationObject>() {
            @Override
            public void onCollectionReceived(List<NotificationObject> notifications) {
                // A null answer means the request failed, and the current rows stay.
                if (notifications != null) {
                    // Sorted in place by NotificationObject's own ordering, which gives the
                    // newest-first order the list shows.
                    Collections.sort(notifications);
                    setObjects(notifications);
                    notifyDataSetChanged();
                }

                if (callback != null) {
                    // Runs on failure too, so a caller waiting on the refresh always hears back.
                    callback.run();
                }
            }
        });
    }

    public int getUnreadCount() {
        int count = 0;
        // Counts the rows held now. It is 0 before the first refresh answers.
        for (int i = 0; i < getCount(); i++) {
            if (!getItem(i).isRead()) {
                count++;
            }
        }
        return count;
    }
}
