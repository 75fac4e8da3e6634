/*
 * When Firebase refreshes the instance token, posts PushUtils.checkPushRegistration to a static
 * Handler, so it runs later on that Handler's looper thread.
 */
package com.jallafen.android.common.push;

import android.os.Handler;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FCMInstanceIDService";

    private static Handler mHandler = new Handler();

    @Override
    public void onTokenRefresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PushUtils.checkPushRegistration();
            }
        });
    }
}
