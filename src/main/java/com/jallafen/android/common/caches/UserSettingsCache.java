package com.jallafen.android.common.caches;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;

/**
 * Caches the current user's notification settings in a file, as fetched from the server.
 */
public class UserSettingsCache extends SingleObjectCache<UserSettingsObject> {
    private static UserSettingsCache cache;

    public static UserSettingsCache getSharedInstance() {
        if (cache == null) {
            cache = new UserSettingsCache();
        }
        return cache;
    }

    public UserSettingsCache() {
        super("usersettings");
    }

    /**
     * Before the settings were ever fetched this gives all flags off, without keeping that object,
     * so hasData stays false until real settings arrive.
     */
    @Override
    public UserSettingsObject getData() {
        UserSettingsObject settings = super.getData();
        // A new object on each call, so changes made to it are lost unless it is saved.
        return settings != null ? settings : new UserSettingsObject(new JSONObject());
    }
}
