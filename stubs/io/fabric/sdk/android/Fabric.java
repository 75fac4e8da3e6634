// Stand-in for the crash-reporting SDK's entry point: starts the given kits in this process only.
// Nothing leaves the machine.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = kits;
    }

    /**
     * Starts the kits once per process; later calls keep the first set of kits.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance != null) {
            return sInstance;
        }

        List<Kit> list = new ArrayList<Kit>();
        Collections.addAll(list, kits);
        sInstance = new Fabric(list);

        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : list) {
            // Kits start on the calling thread here; the real SDK starts them on a background
            // executor.
            kit.onStart(appContext);
            Log.i(TAG, "Started kit " + kit.getClass().getSimpleName());
        }

        return sInstance;
    }
}
