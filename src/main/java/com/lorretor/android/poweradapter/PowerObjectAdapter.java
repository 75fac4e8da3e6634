/*
 * Keeps the backing list in mObjects and uses adapter positions directly as list indices. Each
 * mutator changes the list in place and then calls notifyDataSetChanged so attached views redraw.
 */
package com.lorretor.android.poweradapter;

import android.widget.BaseAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;

import java.util.List;

/**
 * List-backed adapter; subclasses build the rows. Without a list it shows no rows and ignores
 * changes.
 */
public abstract class PowerObjectAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS> extends BaseAdapter
        implements IPowerObjectAdapter<OBJECT_CLASS> {

    /**
     * This is the very list the caller passed, so changes made to it elsewhere also appear after
     * the next notifyDataSetChanged.
     */
    protected LIST_CLASS mObjects;

    public PowerObjectAdapter() {
    }

    public PowerObjectAdapter(LIST_CLASS objects) {
        setObjects(objects);
    }

    protected void setObjects(LIST_CLASS objects) {
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects == null ? 0 : mObjects.size();
    }

    @Override
    public OBJECT_CLASS getItem(int position) {
        // The position goes straight to the list, so this needs the list to be set.
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a row's id changes when rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public void insertObject(OBJECT_CLASS object, int index) {
        if (mObjects != null) {
            mObjects.add(index, object);
            notifyDataSetChanged();
        }
    }

    @Override
    public void removeObject(OBJECT_CLASS object) {
        if (mObjects != null) {
            // List.remove drops only the first equal element; the views are refreshed even when
            // nothing matched.
            mObjects.remove(object);
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        if (mObjects != null) {
            mObjects.clear();
            notifyDataSetChanged();
        }
    }
}
