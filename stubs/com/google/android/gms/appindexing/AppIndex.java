// Stand-in for the app-indexing SDK's entry point: the API token for GoogleApiClient and the
// indexing calls. Nothing is sent anywhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
