package com.jallafen.android.common.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.requests.UserRequest;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

import java.io.IOException;

/**
 * Ties this device's push token to the signed-in user on the server.
 */
public class PushUtils {
    private static final String TAG = "PushUtils";

    /**
     * Registers the current token for the signed-in user, unless the user turned push
     * notifications off. Nothing is sent while signed out or before a token exists.
     */
    public static void checkPushRegistration() {
        if (!UserInfoCache.isLoggedIn()) {
            return;
        }
        UserSettingsCache settings = UserSettingsCache.getSharedInstance();
        // With no settings loaded yet, the token is still registered. Only a loaded "off" stops
        // it.
        if (settings.hasData() && !settings.getData().isPush_notifications()) {
            return;
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is null until Firebase has made one.
        if (StringUtils.stringNotNullOrEmpty(token)) {
            UserRequest.registerForPushNotifications(token);
        }
    }

    /**
     * Drops this device's token, so pushes sent to it for the signed-out user no longer arrive.
     * Blocks, so it runs off the main thread.
     */
    public static void deregister() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            // The prefix turns a null message into the text "null". A failed delete is only
            // logged, and the token may remain.
            FZLog.d(TAG, "" + e.getMessage());
        }
    }
}
