/*
 * Stand-in for the ActiveAndroid fork the app was written against (no registry serves it): the one
 * manager for every model class. Saves run on the database thread; reads named get... run on the
 * calling thread; fetchAllWithSort answers on the main thread.
 */
package com.activeandroid.manager;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.Model;
import com.activeandroid.ModelTable;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SingleDBManager {
    private static SingleDBManager sInstance;

    public static synchronized SingleDBManager getSharedInstance() {
        if (sInstance == null) sInstance = new SingleDBManager();
        return sInstance;
    }

    public DBRequestQueue getQueue() {
        return DBManagerRuntime.getQueue();
    }

    public void addInBackground(Model model) {
        addAllInBackground(Collections.singletonList(model));
    }

    /**
     * The list is copied now, so later changes to it are not saved; the objects in it are saved as
     * they are when the request runs.
     */
    public void addAllInBackground(Collection<? extends Model> models) {
        if (models == null) return;
        final List<Model> copy = new ArrayList<Model>(models);
        getQueue().add(new DBRequest(DBRequestInfo.create("saving " + copy.size(), DBRequest.PRIORITY_NORMAL)) {
            @Override
            public void run() {
                ModelTable.saveAll(copy);
            }
        });
    }

    public <T extends Model> void addAllInBackground(Class<T> modelClass, JSONArray array) {
        addAllInBackground(modelClass, array, null);
    }

    /**
     * Builds the objects from the array's JSON objects and saves them on the database thread; the
     * receiver gets the saved objects there too.
     */
    public <T extends Model> void addAllInBackground(final Class<T> modelClass, final JSONArray array,
                                                     final CollectionReceiver<T> receiver) {
        getQueue().add(new DBRequest(DBRequestInfo.create("saving " + modelClass.getSimpleName(), DBRequest.PRIORITY_NORMAL)) {
            @Override
            public void run() {
                List<T> objects = fromData(modelClass, array);
                ModelTable.saveAll(objects);
                if (receiver != null) receiver.onCollectionReceived(objects);
            }
        });
    }

    public <T extends Model> List<T> getAll(Class<T> modelClass) {
        return ModelTable.of(modelClass).select(null, null, null, null, null);
    }

    /**
     * One row for each distinct value of the column.
     */
    public <T extends Model> List<T> getAllWithGroupby(Class<T> modelClass, String column) {
        return ModelTable.of(modelClass).select(null, null, column, null, null);
    }

    /**
     * An id given alone is matched against the first key column, e.g. "uid" for an AppObject whose
     * key is (uid, name).
     */
    public <T extends Model> T getObjectById(Class<T> modelClass, Object id) {
        ModelTable table = ModelTable.of(modelClass);
        if (table.getKeyColumns().isEmpty()) throw new IllegalArgumentException(table.getName() + " has no key");
        return table.findFirst(new String[]{table.getKeyColumns().get(0)}, new Object[]{id});
    }

    public <T extends Model> void fetchAllWithSort(final Class<T> modelClass, final String orderBy,
                                                   final CollectionReceiver<T> receiver) {
        getQueue().add(new DBRequest(DBRequestInfo.createFetch()) {
            @Override
            public void run() {
                final List<T> objects = ModelTable.of(modelClass).select(null, null, null, orderBy, null);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (receiver != null) receiver.onCollectionReceived(objects);
                    }
                });
            }
        });
    }

    /**
     * Runs on the calling thread, so the rows are gone when it returns.
     */
    public void deleteAll(Class<? extends Model> modelClass) {
        ModelTable.of(modelClass).deleteAll();
    }

    /**
     * Objects of the class from a JSON array or object (through the class's JSONObject
     * constructor), or the models already in a collection.
     */
    @SuppressWarnings("unchecked")
    static <T extends Model> List<T> fromData(Class<T> modelClass, Object data) {
        List<T> objects = new ArrayList<>();
        if (data instanceof JSONObject) {
            objects.add(fromJson(modelClass, (JSONObject) data));
        } else if (data instanceof JSONArray) {
            for (Object item : (JSONArray) data) {
                if (item instanceof JSONObject) objects.add(fromJson(modelClass, (JSONObject) item));
            }
        } else if (data instanceof Collection) {
            for (Object item : (Collection<?>) data) {
                if (modelClass.isInstance(item)) objects.add((T) item);
            }
        } else if (modelClass.isInstance(data)) {
            objects.add((T) data);
        }
        return objects;
    }

    private static <T extends Model> T fromJson(Class<T> modelClass, JSONObject json) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor(JSONObject.class);
            constructor.setAccessible(true);
            return constructor.newInstance(json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(modelClass.getName() + " cannot be built from JSON", e);
        }
    }
}
