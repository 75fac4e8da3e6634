package com.lorretor.android.poweradapter.array;

import android.view.View;
import android.view.ViewGroup;

import com.lorretor.android.poweradapter.PowerAdapterUtils;
import com.lorretor.android.poweradapter.setter.IPowerViewSetter;

/**
 * Array adapter whose rows are all of one view class, built through its (Context) constructor.
 */
public class PowerArrayObjectViewAdapter<OBJECT_CLASS, VIEW_CLASS extends View> extends PowerArrayObjectAdapter<OBJECT_CLASS> {

    private Class<VIEW_CLASS> mViewClass;

    public PowerArrayObjectViewAdapter(Class<VIEW_CLASS> viewClass, Class<OBJECT_CLASS> objectClass) {
        super(objectClass);
        mViewClass = viewClass;
    }

    @Override
    public VIEW_CLASS getView(int position, View convertView, ViewGroup parent) {
        // New rows are built with the parent's context. A convertView of another class is not
        // reused.
        VIEW_CLASS view = PowerAdapterUtils.getView(mViewClass, parent.getContext(), convertView);
        setViewData(view, position);
        return view;
    }

    /**
     * Hands the row's object to a view that is an IPowerViewSetter; subclasses fill other views.
     */
    @SuppressWarnings("unchecked")
    public void setViewData(VIEW_CLASS view, int position) {
        // Other views are left as built or reused, so a reused row keeps its previous content
        // unless a subclass fills it.
        if (view instanceof IPowerViewSetter) {
            ((IPowerViewSetter<OBJECT_CLASS>) view).setObject(getItem(position));
        }
    }
}
