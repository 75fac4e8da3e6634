// Stand-in for the play-services API token that GoogleApiClient.Builder.addApi takes; it only
// names the API.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
