/*
 * Keeps exercises in the local store through DBManager and, on request, loads one from the server
 * by id. requestObject sends the network call and queues any returned data for background storage.
 * It then queues a background fetch that hands the stored exercise to the receiver. Both lookups
 * go through getObjectById, which matches the uid column, and a single shared instance is created
 * lazily on first use.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.requests.AppRequest;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;

public class ExerciseManager extends DBManager<ExerciseObject> {
    /**
     * Created on the first getSharedInstance call and reused after that; the constructor stays
     * public, so other instances can still be made.
     */
    protected static ExerciseManager manager;

    public static ExerciseManager getSharedInstance() {
        if (manager == null) manager = new ExerciseManager();
        return manager;
    }

    public ExerciseManager() {
        super(ExerciseObject.class);
    }

    /**
     * Only the first uid is sent to the server, and it must parse as a long; otherwise
     * Long.valueOf throws before the request starts.
     */
    @Override
    public void requestObject(final ObjectReceiver<ExerciseObject> objectReceiver, final Object... uids) {
        AppRequest.getExercises(new RequestCallback() {
            @Override
            public void done(RequestResponse response, Throwable error, String status) {
                // A failed request has no response; the receiver then gets the stored copy, if any.
                if (response != null) {
                    ExerciseManager.getSharedInstance().addAllInBackground(response.getData());
                }

                if (objectReceiver != null) {
                    // Queued after the background add, so the lookup sees the fetched exercise.
                    // The receiver is called on the background thread.
                    processOnBackground(new DBRequest(DBRequestInfo.createFetch()) {
                        @Override
                        public void run() {
                            objectReceiver.onObjectReceived(ExerciseManager.this.getObjectById(uids));
                        }
                    });
                }
            }
        }, Long.valueOf(uids[0].toString()));
    }

    @Override
    public ExerciseObject getObjectById(Object... uids) {
        return getObjectById(new String[]{"uid"}, uids);
    }
}
