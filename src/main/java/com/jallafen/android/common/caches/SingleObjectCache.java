/*
 * Holds one serializable object in memory, backed by a private app file. It loads the file in the
 * constructor and again on demand while the object is still null. Reads go through an input stream
 * that rewrites stored class names containing "weighttraining" or ".WTObject" before resolving
 * them. setData with null deletes the file; any other value is written at once.
 */
package com.jallafen.android.common.caches;

import android.content.Context;

import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.FZLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class SingleObjectCache<OBJECT_CLASS extends Serializable> {
    /**
     * Package-private so that subclasses in this package, such as UserInfoCache, can set it
     * directly.
     */
    OBJECT_CLASS mObject;
    protected String mFile;

    private class CachedObjectInputStream extends ObjectInputStream {
        public CachedObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
            ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

            String className = resultClassDescriptor.getName();
            // A stored name containing "weighttraining" has that text replaced with "common"
            // before lookup.
            if(className.contains("weighttraining")) {
                className = className.replace("weighttraining", "common");
            }

            if(className.contains(".WT")) {
                // Only the ".WTObject" text becomes ".AppObject"; other names containing ".WT"
                // pass through unchanged.
                className = className.replace(".WTObject", ".AppObject");
            }

            Class localClass = Class.forName(className);
            // Returns the local class's descriptor, so stored fields are matched against the
            // current class definition.
            return ObjectStreamClass.lookup(localClass);
        }
    }

    public SingleObjectCache(String cacheFileName) {
        mFile = cacheFileName;
        fetchData();
    }

    /**
     * A failed read is only logged and leaves mObject null, so the caller gets null and a later
     * getData tries again.
     */
    protected OBJECT_CLASS fetchData() {
        if (mObject == null) {
            try {
                ObjectInputStream objectInputStream = new CachedObjectInputStream(Application.getInstance().openFileInput(mFile));
                mObject = (OBJECT_CLASS) objectInputStream.readObject();
            } catch (Throwable t) {
                FZLog.d("SingleObjectCache", String.valueOf(getClass()) + " :" + t.getMessage());
            }
        }
        return mObject;
    }

    public OBJECT_CLASS getData() {
        if(mObject == null) {
            return fetchData();
        }
        return mObject;
    }

    public void setData(OBJECT_CLASS object) {
        mObject = object;
        if(mObject == null) {
            erase();
        } else {
            save();
        }
    }

    public void erase() {
        mObject = null;
        Application.getInstance().deleteFile(mFile);
    }

    public void save() {
        ObjectOutputStream objectOutputStream = null;
        try {
            // Any write failure is rethrown unchecked; the stream is closed only on the success
            // path.
            objectOutputStream = new ObjectOutputStream(Application.getInstance().openFileOutput(mFile, Context.MODE_PRIVATE));
            objectOutputStream.writeObject(mObject);
            objectOutputStream.close();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Checks only the in-memory object and does not try to load the file.
     */
    public boolean hasData() {
        return mObject != null;
    }
}
