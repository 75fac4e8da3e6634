/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): base of
 * the app's managers for one model class, working through SingleDBManager's database thread.
 */
package com.activeandroid.manager;

import com.activeandroid.Model;
import com.activeandroid.ModelTable;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.runtime.DBRequest;

import java.util.List;

public abstract class DBManager<T extends Model> {
    protected Class<T> mObjectClass;

    public DBManager(Class<T> objectClass) {
        mObjectClass = objectClass;
    }

    public abstract void requestObject(ObjectReceiver<T> objectReceiver, Object... uids);

    /**
     * The ids are matched against the key columns in order, so a composite key needs all of them.
     */
    public T getObjectById(Object... uids) {
        List<String> keys = ModelTable.of(mObjectClass).getKeyColumns();
        return getObjectById(keys.toArray(new String[0]), uids);
    }

    /**
     * The row whose columns equal the ids, pairwise; null if none does. Counts must match.
     */
    public T getObjectById(String[] columns, Object... uids) {
        return ModelTable.of(mObjectClass).findFirst(columns, uids);
    }

    /**
     * Saves on the database thread: a JSON array or object of this manager's class (a request's
     * data), a collection of its objects, or one object.
     */
    public void addAllInBackground(final Object data) {
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                ModelTable.saveAll(SingleDBManager.fromData(mObjectClass, data));
            }
        });
    }

    public void processOnBackground(DBRequest request) {
        SingleDBManager.getSharedInstance().getQueue().add(request);
    }

    /**
     * Runs on the calling thread.
     */
    public void deleteAll() {
        ModelTable.of(mObjectClass).deleteAll();
    }
}
