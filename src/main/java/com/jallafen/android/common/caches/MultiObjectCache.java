/*
 * Keeps a list in memory and mirrors it to a private app file with Java serialization, loading it
 * on first access. getData reads the file once. If the file is missing, unreadable or holds null,
 * it builds an empty list through the list class's no-argument constructor and writes that back.
 * The add methods skip items the list already contains, then save every time or only when persist
 * is true. Every public method locks the cache object. getData hands out the live list, so direct
 * changes to it reach disk only at the next save.
 */
package com.jallafen.android.common.caches;

import android.content.Context;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.UnhandledError;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public abstract class MultiObjectCache<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS> {
    /**
     * Null until the first getData and again after clear.
     */
    private LIST_CLASS mData;

    private String mFileName;
    /**
     * Must name a concrete class with a public no-argument constructor, or getData throws when the
     * file cannot be read.
     */
    private Class mListClass;

    public MultiObjectCache(String fileName, Class listClass) {
        mFileName = fileName;
        mListClass = listClass;
    }

    public synchronized LIST_CLASS getData() {
        if (mData == null) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(Application.getInstance().openFileInput(mFileName));
                mData = (LIST_CLASS) ois.readObject();
                if (mData == null) {
                    // A file holding a serialized null is replaced by an empty list on disk.
                    mData = (LIST_CLASS) Class.forName(mListClass.getName()).newInstance();
                    save();
                }
            } catch (Throwable t) {
                // Any read failure discards the stored data, whether the file is absent or holds
                // an incompatible class.
                try {
                    mData = (LIST_CLASS) Class.forName(mListClass.getName()).newInstance();
                } catch (Throwable tt){
                    throw new RuntimeException("List Class of Type: " + mListClass.getName() + " does not have default constructor");
                }
                // Writes the empty list so the next load finds a readable file.
                save();
            }
        }
        return mData;
    }

    public synchronized void save() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(Application.getInstance().openFileOutput(mFileName, Context.MODE_PRIVATE));
            oos.writeObject(mData);
        } catch (Throwable t) {
            UnhandledError.throwRuntimeException("Cache of: " + mFileName + " failed to save");
        } finally {
            close(oos);
        }
    }

    private void close(ObjectOutputStream oos) {
        if (oos == null) {
            return;
        }
        try {
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void prependAll(LIST_CLASS data) {
        synchronized (this) {
            LIST_CLASS currentList = getData();
            // Each new item goes to index 0, so new items end up in reverse order: prepending [a,
            // b] to [c] gives [b, a, c].
            for (OBJECT_CLASS item : data) {
                if (!currentList.contains(item)) {
                    currentList.add(0, item);
                }
            }
            save();
        }
    }

    public synchronized void prepend(OBJECT_CLASS item) {
        prepend(item, true);
    }

    public synchronized void prepend(OBJECT_CLASS item, boolean persist) {
        LIST_CLASS list = getData();
        // Duplicates are found with contains, so this relies on the element's equals.
        if (!list.contains(item)) {
            list.add(0, item);
        }
        if (persist) {
            save();
        }
    }

    public void appendAll(LIST_CLASS data) {
        synchronized (this) {
            LIST_CLASS currentList = getData();
            for (OBJECT_CLASS item : data) {
                if (!currentList.contains(item)) {
                    currentList.add(item);
                }
            }
            save();
        }
    }

    public synchronized void append(OBJECT_CLASS item) {
        append(item, true);
    }

    public synchronized void append(OBJECT_CLASS item, boolean persist) {
        LIST_CLASS list = getData();
        if (!list.contains(item)) {
            list.add(item);
        }
        if (persist) {
            save();
        }
    }

    public synchronized OBJECT_CLASS getItem(int index) {
        return getData().get(index);
    }

    /**
     * An index outside the list throws, as List.remove does.
     */
    public synchronized OBJECT_CLASS remove(int index, boolean persist) {
        OBJECT_CLASS obj = getData().remove(index);
        if (persist) {
            save();
        }
        return obj;
    }

    public synchronized void setData(LIST_CLASS data) {
        // Stores the given list itself, not a copy. A null list is written as null and reads back
        // later as an empty list.
        mData = data;
        save();
    }

    public synchronized boolean isEmpty() {
        return getData() == null || getData().isEmpty();
    }

    public synchronized int size() {
        return getData().size();
    }

    /**
     * Deletes the file without rewriting it; the next getData finds no file and starts a new empty
     * list.
     */
    public synchronized void clear() {
        mData = null;
        Application.getInstance().deleteFile(mFileName);
    }
}
