// Stand-in for the cast SDK's remote-display Service, with the two members (obfuscated names kept)
// that the first commit's StopRemoteDisplayListener calls: a status message and the service
// callback. Messages go to Logcat only; nothing is cast here.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class CastRemoteDisplayLocalService extends Service {
    private static final String TAG = "CastRemoteDisplay";

    private CastRemoteDisplayServiceCallback mCallback;

    /**
     * Reports a status message.
     */
    void zzdn(String message) {
        Log.d(TAG, message);
    }

    /**
     * Sets the service callback; null clears it.
     */
    void zza(CastRemoteDisplayServiceCallback callback) {
        mCallback = callback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
