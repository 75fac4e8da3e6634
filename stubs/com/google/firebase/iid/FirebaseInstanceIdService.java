// Stand-in for the push service's token-refresh Service. No push infrastructure runs here; the
// token comes from the FirebaseInstanceId stand-in.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token from FirebaseInstanceId changes.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
