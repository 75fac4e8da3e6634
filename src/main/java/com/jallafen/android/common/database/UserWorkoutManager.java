/*
 * Stores user workouts through DBManager, shares one lazily created instance, and finds a workout
 * by matching ids against the uid column.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;

public class UserWorkoutManager extends DBManager<UserWorkoutObject> {

    private static UserWorkoutManager manager;

    public static UserWorkoutManager getSharedInstance() {
        if (manager == null) manager = new UserWorkoutManager();
        return manager;
    }

    public UserWorkoutManager() {
        super(UserWorkoutObject.class);
    }

    @Override
    public void requestObject(ObjectReceiver<UserWorkoutObject> objectReceiver, Object... uids) {

    }

    /**
     * Delegates to the base lookup with uid as the single key column for the given values.
     */
    @Override
    public UserWorkoutObject getObjectById(Object... uids) {
        return getObjectById(new String[]{"uid"}, uids);
    }
}
