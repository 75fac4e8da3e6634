/*
 * Looks up logged workout exercises for one exercise id in the local store: either the most recent
 * one or the full history, both ordered newest first by created_at. These queries run
 * synchronously on the calling thread. getObjectById matches ids against the uid column, and one
 * shared instance is created lazily.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.query.Select;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;

import java.util.List;

public class UserWorkoutExerciseManager extends DBManager<UserWorkoutExerciseObject> {

    private static UserWorkoutExerciseManager manager;

    public static UserWorkoutExerciseManager getSharedInstance() {
        if (manager == null) manager = new UserWorkoutExerciseManager();
        return manager;
    }

    public UserWorkoutExerciseManager() {
        super(UserWorkoutExerciseObject.class);
    }

    public UserWorkoutExerciseObject getLatestWorkoutExercise(String exerciseId) {
        // Uses the same filter and order as getWorkoutHistory but keeps only the first row, which
        // is the newest entry.
        UserWorkoutExerciseObject workoutExerciseObject = new Select().from(mObjectClass).where("exercise_id = ?", exerciseId).orderBy("created_at DESC").executeSingle();
        return workoutExerciseObject;
    }

    public List<UserWorkoutExerciseObject> getWorkoutHistory(String exerciseId) {
        // Holds every matching row, with the latest workout at index 0.
        List<UserWorkoutExerciseObject> workoutExerciseObjects =new Select().from(mObjectClass).where("exercise_id = ?", exerciseId).orderBy("created_at DESC").execute();
        return workoutExerciseObjects;
    }

    @Override
    public void requestObject(ObjectReceiver<UserWorkoutExerciseObject> objectReceiver, Object... uids) {

    }

    @Override
    public UserWorkoutExerciseObject getObjectById(Object... uids) {
        return getObjectById(new String[]{"uid"}, uids);
    }
}
