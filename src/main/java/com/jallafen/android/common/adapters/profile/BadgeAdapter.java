/*
 * Loads the badge list once, from the constructor, and shows it. The JSON array from
 * AppRequest.getBadges is turned into BadgeObjects on a background thread, and the finished list
 * is handed back through RequestBase.processOnForeground, where it replaces the adapter's objects.
 */
package com.jallafen.android.common.adapters.profile;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestBase;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ListUtils;
import com.jallafen.android.common.views.profile.BadgeView;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;

/**
 * Every badge there is, as BadgeViews; each view marks whether the signed-in user has earned it.
 * Empty until the badges arrive.
 */
public class BadgeAdapter extends PowerObjectViewAdapter<ArrayList<BadgeObject>, BadgeObject, BadgeView> {

    public BadgeAdapter() {
        super(BadgeView.class);
        AppRequest.getBadges(new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                // Converting the JSON happens off the foreground thread; only the finished list
                // crosses back.
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<BadgeObject> badges = ListUtils.getListFromJson(BadgeObject.class, response, new ArrayList<BadgeObject>());
                        RequestBase.processOnForeground(new Runnable() {
                            @Override
                            public void run() {
                                // Adapter data is swapped and announced on the foreground thread;
                                // without notifyDataSetChanged the list would keep drawing its
                                // earlier, empty contents.
                                setObjects(badges);
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
    }
}
