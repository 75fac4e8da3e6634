// Stand-in for the play-services client: it holds the APIs it was built with. There is no
// play-services process behind it, so connect and disconnect are only logged.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    private final List<Api> mApis;

    private GoogleApiClient(List<Api> apis) {
        mApis = apis;
    }

    public void connect() {
        Log.d(TAG, "connect " + mApis);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect " + mApis);
    }

    public static class Builder {
        private final List<Api> mApis = new ArrayList<Api>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /**
         * Builds even when no API was added, unlike play-services, which throws.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<Api>(mApis));
        }
    }
}
