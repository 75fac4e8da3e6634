/*
 * Maps each web-view destination to a URL and a title string resource, and packs both into a
 * Bundle under "Title" and "Url" for the screen that shows it. Most constants append their
 * formatted endpoint to the web base URL; the first and last constants override how the URL or the
 * Bundle is built.
 */
package com.jallafen.android.common.requests;

import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.StringUtils;

public enum WebViewRequestHelper {

    DEFAULT("", 0) {
        @Override
        public String getUrl(Object... params) {
            // The caller must pass the complete URL as the first argument; it is returned as is.
            return params[0].toString();
        }
    },
    ACTIVITY("activity", R.string.menu_activity),
    GROUP("groups/%d", R.string.group_title),
    NOTIFICATIONS("", R.string.notifications),
    RUN_KEEPER("", R.string.runkeeper) {
        @Override
        public String getUrl(Object... params) {
            return String.format("https://runkeeper.com/apps/authorize?response_type=code&client_id=%s&redirect_uri=%s",
                    Application.getResourceString(R.string.RUNKEEPER_CLIENT_ID),
                    Application.getResourceString(R.string.RUNKEEPER_CALLBACK_URL));
        }

        @Override
        public Bundle getIntent(Object... params) {
            // No arguments are passed on, because this constant's own getUrl ignores them.
            Bundle vc = super.getIntent();

            vc.putBoolean("RunKeeper", true);
            vc.putBoolean("ShowBack", true);

            return vc;
        }

    };

    private final String mEndpoint;
    private int mTitle;

    WebViewRequestHelper(String endpoint, int title) {
        mEndpoint = endpoint;
        mTitle = title;
    }

    public String getUrl(Object... params) {
        return RequestHelper.WEB_BASE_URL + build(params);
    }

    public String build(Object... params) {
        if (StringUtils.stringNotNullOrEmpty(mEndpoint)) {
            // Fills the endpoint's format slots from params, e.g. GROUP with 42 gives
            // "/groups/42".
            return "/" + String.format(mEndpoint, params);
        }
        // An empty endpoint yields just the bare base URL.
        return "";
    }

    public Bundle getIntent(Object... params) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", Application.getResourceString(mTitle));
        bundle.putString("Url", getUrl(params));
        return bundle;
    }
}
