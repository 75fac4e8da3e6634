// Stand-in for the support RenderScript context (not served by any registry; Robolectric runs no
// RenderScript). Only the members the library calls; the work runs on the CPU in Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private boolean mDestroyed;

    private RenderScript() {
    }

    /**
     * Ignores the context, unlike the real create.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
        mDestroyed = true;
    }

    void validate() {
        if (mDestroyed) {
            throw new IllegalStateException("RenderScript context has been destroyed");
        }
    }
}
