package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

/**
 * Keeps the workout being logged, so it can be resumed after the app was closed.
 */
public class InProgressWorkoutFormCache extends SingleObjectCache<UserWorkoutFormObject> {
    private static InProgressWorkoutFormCache cache;

    public static InProgressWorkoutFormCache getSharedInstance() {
        // Created on first call and reused afterwards.
        if (cache == null) {
            cache = new InProgressWorkoutFormCache();
        }
        return cache;
    }

    public InProgressWorkoutFormCache() {
        super("inprogressworkoutform");
    }
}
