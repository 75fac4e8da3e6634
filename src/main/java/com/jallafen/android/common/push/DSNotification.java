package com.jallafen.android.common.push;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The pushes of one type received since the user last opened one of them, oldest first.
 */
public class DSNotification implements Serializable {
    private ArrayList<DSInnerNotification> notifications = new ArrayList<DSInnerNotification>();

    /**
     * A push equal to one already held (the same payload delivered twice) is not counted again.
     */
    public void addNotification(DSInnerNotification notification) {
        // Duplicates are decided by DSInnerNotification's equals.
        if (!notifications.contains(notification)) {
            notifications.add(notification);
        }
    }

    public int getNotificationCount() {
        // Pushes without a message are counted here, though getContentText leaves them out.
        return notifications.size();
    }

    /**
     * The messages, newest first, one per line; pushes without a message are left out.
     */
    public String getContentText() {
        StringBuilder text = new StringBuilder();
        // The list is walked from its end because it holds the pushes oldest first.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            String message = notifications.get(i).getMessage();
            if (message == null || message.length() == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(message);
        }
        return text.toString();
    }
}
