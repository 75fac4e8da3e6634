// Stand-in for the app-indexing SDK's indexing calls: a started action is logged to Logcat only.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {
    private static final String TAG = "AppIndexApi";

    AppIndexApi() {
    }

    /**
     * No PendingResult, unlike the real call.
     */
    public void start(GoogleApiClient client, Action action) {
        if (action == null) {
            return;
        }
        Thing thing = action.mObject;
        Log.d(TAG, "start " + action.mType + " " + action.mActionStatus
                + (thing != null ? " " + thing.mName + " " + thing.mUrl : ""));
    }
}
