/*
 * Backs a ViewPager with a list of objects. Each page is a new instance of the given view class,
 * built by reflection through its (Context) constructor, filled from the matching item when the
 * view implements IPowerViewSetter, and added to the container. The view itself is the page key:
 * isViewFromObject compares it by identity and destroyItem removes it. insertObject, removeObject
 * and clear change the list and call notifyDataSetChanged. Because getItemPosition always answers
 * POSITION_NONE, the pager then rebuilds every page instead of keeping existing ones. A null list
 * counts as empty and makes those changes no-ops.
 */
package com.lorretor.android.poweradapter.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Simple {@link android.support.v4.view.PagerAdapter} class that adds and removes views from a {@link
 * android.support.v4.view.ViewPager}.
 */
public class PowerPagerAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS, VIEW_CLASS extends View>
        extends PagerAdapter
        implements IPowerObjectAdapter<OBJECT_CLASS> {

    protected String mInstanceID;
    protected String mCreationDate;
    protected LIST_CLASS mObjects;
    private Class<VIEW_CLASS> mViewClass;

    /**
     * Constructs an empty PowerPagerAdapter with no objects.
     */
    public PowerPagerAdapter(Class<VIEW_CLASS> viewClass) {
        mViewClass = viewClass;
        // The identity string is a random UUID and the creation time is epoch milliseconds in
        // decimal, both fixed once per instance.
        this.mInstanceID = UUID.randomUUID().toString();
        this.mCreationDate = "" + new Date().getTime();
    }

    /**
     * Constructs a PowerPagerAdapter with a set of objects.
     *
     * @param objects the List of objects to populate
     */
    public PowerPagerAdapter(Class<VIEW_CLASS> viewClass, LIST_CLASS objects) {
        this(viewClass);
        setObjects(objects);
    }

    protected void setObjects(LIST_CLASS objects) {
        // Keeps the caller's list reference without copying it or notifying the pager, so later
        // edits to that list show up in getCount and getItem.
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects == null ? 0 : mObjects.size();
    }

    @Override
    public VIEW_CLASS instantiateItem(ViewGroup p_Container, int p_Position) {
        VIEW_CLASS viewToSet = null;
        try {
            // Requires a public constructor taking only a Context; a missing constructor or any
            // failure while building, filling or adding the view is rethrown wrapped in a
            // RuntimeException.
            viewToSet = mViewClass.getConstructor(Context.class).newInstance(p_Container.getContext());
            setViewData(viewToSet, p_Position);
            p_Container.addView(viewToSet);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return viewToSet;
    }

    public void destroyItem(ViewGroup p_Container, int p_Position, Object p_Object) {
        p_Container.removeView((View) p_Object);
    }

    protected void setViewData(VIEW_CLASS view, int position) {
        if (view instanceof IPowerViewSetter) {
            ((IPowerViewSetter) view).setObject(getItem(position));
        }
    }

    /**
     * Add an item to the beginning of the list of items.
     *
     * @param object the object to add
     */
    public void prepend(OBJECT_CLASS object) {
        insertObject(object, 0);
    }

    /**
     * Add an item to the end of the list of items.
     *
     * @param object the object to add
     */
    public void append(OBJECT_CLASS object) {
        // Inserting at the current count appends: with three items the object goes to index 3.
        insertObject(object, getCount());
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public OBJECT_CLASS getItem(int position) {
        try {
            return mObjects.get(position);
        } catch (IndexOutOfBoundsException e) {
            // Rethrows with the position and size in the message; a null list instead fails with a
            // NullPointerException from get, which is not caught.
            throw new IndexOutOfBoundsException("Position: " + position + " from size: " + mObjects.size() + " is out of bounds");
        }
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
