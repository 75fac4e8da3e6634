package com.lorretor.android.poweradapter.fragmentpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;
import com.lorretor.android.poweradapter.setter.IPowerFragmentSetter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Pager that creates one fragment per list entry through the fragment class's public no-argument
 * constructor.
 */
public class PowerFragmentPagerAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS, FRAGMENT_CLASS extends Fragment> 
    extends FragmentPagerAdapter implements IPowerObjectAdapter<OBJECT_CLASS> {
	protected LIST_CLASS mObjects;
    private Class<FRAGMENT_CLASS> mFragmentClass;

    protected String mInstanceID;
    protected String mCreationDate;

    /**
     * Constructor of <code>PowerFragmentPagerAdapter</code>.
     */
	public PowerFragmentPagerAdapter (FragmentManager fm, Class<FRAGMENT_CLASS> clazz) {
        super(fm);

		mFragmentClass = clazz;
        // Instance ID and creation time are kept for subclasses; nothing in this class reads them.
        mInstanceID = UUID.randomUUID().toString();
        mCreationDate = "" + new Date().getTime();
	}

    /**
     * Constructor of <code>PowerFragmentPagerAdapter</code>.
     */
	public PowerFragmentPagerAdapter (FragmentManager fm, LIST_CLASS list, Class<FRAGMENT_CLASS> clazz) {
		this(fm, clazz);

        setObjects(list);
	}

    protected void setObjects (LIST_CLASS list) {
        mObjects = list;
    }

    /**
     *  Return the Fragment associated with a specified position.
     */
    @Override
    public FRAGMENT_CLASS getItem (int position) {
        final Bundle bundle = new Bundle();
        final Fragment fragment;
        
        try {
            // Any failure to construct the fragment, including a missing no-argument constructor,
            // makes getItem throw with the original cause attached.
            fragment = (Fragment) Class.forName(mFragmentClass.getName()).getConstructor().newInstance();
        } catch (Throwable e) {
            throw new IllegalStateException("Unable to instantiate fragment " + mFragmentClass.getName(), e);
        }
        
        // With an empty or null list the fragment still gets its arguments call with a null
        // object.
        setFragmentArguments((FRAGMENT_CLASS) fragment, bundle, getCount()>0?mObjects.get(position):null);
    	
    	return (FRAGMENT_CLASS) fragment;
    }

    /**
	 * Gets the number of items
	 */
	@Override
	public int getCount () {
        // A null list counts as zero pages.
        return (mObjects==null?0:mObjects.size());
	}
	
	/**
     * Sets the arguments into the bundle and create or set the object reference into the fragment
     * 
     * @param fragment The view to set the data
     * @param bundle The bundle for storing the data
     * @param object The reference to the object to get the data
     */
    protected void setFragmentArguments (FRAGMENT_CLASS fragment, Bundle bundle, OBJECT_CLASS object) {
    	if (fragment instanceof IPowerFragmentSetter) {
    		((IPowerFragmentSetter) fragment).setFragmentArguments(bundle, object);
    	} 
    }

    /**
     * Insert a new object to the list and udner a specific position
     */
    @Override
    public void insertObject (OBJECT_CLASS object, int index) {
        LIST_CLASS list = mObjects;

        // Changes to a null list are silently ignored and no change is announced.
        if (list!=null) {
            list.add(index, object);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Removes and object from the list
     */
    @Override
    public void removeObject (OBJECT_CLASS object) {
        LIST_CLASS list = mObjects;

        if (list!=null) {
            // Removes only the first entry equal to object.
            list.remove(object);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void clear () {
        LIST_CLASS list = mObjects;

        if (list!=null) {
            list.clear();
            this.notifyDataSetChanged();
        }
    }

    public int getObjectPosition(OBJECT_CLASS object) {
        LIST_CLASS list = mObjects;

        if (list!=null) {
            // Returns -1 both when the object is absent and when there is no list.
            return list.indexOf(object);
        }

        return -1;
    }
}
