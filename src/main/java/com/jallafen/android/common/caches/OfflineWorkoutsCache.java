package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.util.ArrayList;

/**
 * Workouts logged while offline, in the order they were logged, waiting to be sent.
 */
public class OfflineWorkoutsCache extends MultiObjectCache<ArrayList<UserWorkoutFormObject>, UserWorkoutFormObject> {
    private static OfflineWorkoutsCache cache;

    public static OfflineWorkoutsCache getSharedInstance() {
        // Created on first call and reused afterwards.
        if (cache == null) {
            cache = new OfflineWorkoutsCache();
        }
        return cache;
    }

    public OfflineWorkoutsCache() {
        // The raw ArrayList class is passed, since Java cannot write a class literal for a generic
        // type.
        super("offlineworkouts", ArrayList.class);
    }
}
