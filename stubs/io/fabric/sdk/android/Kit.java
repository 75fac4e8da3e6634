// Stand-in for the crash-reporting SDK's kit base class: a component started by Fabric.with.
// Nothing here talks to a server.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Real kits implement doInBackground, not onStart.
 */
public abstract class Kit {

    /**
     * Called once by Fabric.with with the application context.
     */
    protected abstract void onStart(Context context);
}
