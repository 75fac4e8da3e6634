/*
 * Shares one cache of the user info stored in the "userinfo" file, and adds static helpers that
 * read metric, premium and logged-in status from it.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.user.UserInfoObject;
import com.lorretor.android.util.StringUtils;

/**
 * Caches the current user's info in a file; falls back to a guest object
 * when nothing has been stored.
 */
public class UserInfoCache extends SingleObjectCache<UserInfoObject> {
    private static UserInfoCache cache;
    public static UserInfoObject guestObject;

    public static UserInfoCache getSharedInstance() {
        if (cache == null) {
            cache = new UserInfoCache();
        }
        return cache;
    }

    public UserInfoCache() {
        super("userinfo");
    }

    private static UserInfoObject setupGuest() {
        if (guestObject == null) {
            guestObject = UserInfoObject.getGuest();
        }
        return guestObject;
    }

    @Override
    public UserInfoObject getData() {
        // If the constructor's read found nothing, the shared guest object becomes the in-memory
        // value without being saved. From then on getData returns it and does not read the file
        // again.
        if (mObject == null) {
            mObject = setupGuest();
        }
        return super.getData();
    }

    @Override
    public void setData(UserInfoObject object) {
        super.setData(object);
        if(object == null) {
            return;
        }
        if (Long.valueOf(object.getId()) < 1L) {
            return;
        }
    }

    public static boolean usesMetric() {
        UserInfoObject info = getSharedInstance().getData();
        return info != null && info.isUses_metric();
    }

    public static boolean isPremium() {
        UserInfoObject info = getSharedInstance().getData();
        return info != null && info.isPremium();
    }

    public static boolean isLoggedIn() {
        UserInfoObject info = getSharedInstance().getData();
        // Logged in means a non-empty auth token together with an email other than "GUEST".
        return info != null && StringUtils.stringNotNullOrEmpty(info.getAuth_token()) && !"GUEST".equals(info.getEmail());
    }
}
