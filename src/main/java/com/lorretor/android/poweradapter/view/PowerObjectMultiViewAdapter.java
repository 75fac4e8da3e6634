package com.lorretor.android.poweradapter.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorretor.android.poweradapter.PowerObjectAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Object adapter that builds a different view class for each view type.
 *
 * @param <LIST_CLASS>   the type of list holding the objects
 * @param <OBJECT_CLASS> the type of object to hold in the adapter
 */
public abstract class PowerObjectMultiViewAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS>
        extends PowerObjectAdapter<LIST_CLASS, OBJECT_CLASS> {

    private Class<? extends View>[] mViewClasses;
    
    public PowerObjectMultiViewAdapter(LIST_CLASS objects, Class<? extends View>... viewClasses) {
        super(objects);
        setClasses(viewClasses);
    }
    
    @SuppressWarnings("unchecked")
    protected void setClasses(Class<? extends View>[] viewClasses) {
        // Copies the array, so later changes to the caller's array do not affect the adapter.
        mViewClasses = new Class[viewClasses.length];
        for (int i = 0; i < mViewClasses.length; i++) {
            mViewClasses[i] = viewClasses[i];
        }
    }

    /**
     * Constructs a PowerObjectMultiViewAdapter.
     *
     * @param viewClass        not used
     * @param otherViewClasses the view classes, one per view type
     */
    public PowerObjectMultiViewAdapter(Class<? extends View> viewClass, Class<? extends View>... otherViewClasses) {
        // Only otherViewClasses become view types, so viewClass takes no type index.
        setClasses(otherViewClasses);
    }

    @Override
    public int getViewTypeCount() {
        return mViewClasses.length;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItemViewType must return a value in 0..getViewTypeCount()-1 because it indexes
        // mViewClasses.
        int type = getItemViewType(position);
        if (convertView == null) {
            try {
                // A recycled convertView is assumed to be of the class for this type. If that does
                // not hold, cast() throws ClassCastException.
                convertView = constructViewClass(mViewClasses[type], parent.getContext(), type);
            } catch (Throwable t) {
                // If construction fails, null is returned to the list instead of a view.
                return null;
            }
        }
        setViewData(mViewClasses[type].cast(convertView), position, type);
        return convertView;
    }
    
    /**
     * The position parameter receives the view type. The class needs a public (Context)
     * constructor, and failures are wrapped in RuntimeException.
     */
    protected View constructViewClass(Class<? extends View> viewClass, Context context, int position) {
        try {
            Class<?> objectClass = Class.forName(viewClass.getName());
            Constructor<?> objectConstructor = objectClass.getConstructor(Context.class);
            return (View) objectConstructor.newInstance(context);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    protected abstract <VIEW_CLASS extends View> void setViewData(VIEW_CLASS viewToSet, int position, int type);

}
