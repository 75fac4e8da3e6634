package com.lorretor.android.poweradapter.fragmentpager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;
import com.lorretor.android.poweradapter.setter.IPowerFragmentSetter;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * State-keeping pager that creates one fragment per list entry through the fragment class's public
 * no-argument constructor.
 */
public class PowerFragmentStatePagerAdapter<LIST_CLASS extends List<OBJECT_CLASS>, OBJECT_CLASS, FRAGMENT_CLASS extends Fragment> 
    extends FragmentStatePagerAdapter implements IPowerObjectAdapter<OBJECT_CLASS> {
	protected LIST_CLASS mObjects;
    private Class<FRAGMENT_CLASS> mFragmentClass;

    protected String mInstanceID;
    protected String mCreationDate;

    /**
     * Constructor of <code>PowerFragmentStatePagerAdapter</code>.
     */
	public PowerFragmentStatePagerAdapter (FragmentManager fm, Class<FRAGMENT_CLASS> clazz) {
        super(fm);

		mFragmentClass = clazz;
        // Instance ID and creation time are kept for subclasses; nothing in this class reads them.
        mInstanceID = UUID.randomUUID().toString();
        mCreationDate = "" + new Date().getTime();
	}

    /**
     * Constructor of <code>PowerFragmentStatePagerAdapter</code>.
     */
	public PowerFragmentStatePagerAdapter (FragmentManager fm, LIST_CLASS list, Class<FRAGMENT_CLASS> clazz) {
        this(fm, clazz);

        setObjects(list);
	}

    protected void setObjects (LIST_CLASS list) {
        mObjects = list;
    }

	@Override
	public FRAGMENT_CLASS getItem(int position) {
		final Bundle bundle = new Bundle();
        final Fragment fragment;
        
        try {
            // Any construction failure, such as no public no-argument constructor, is rethrown
            // with its original cause.
            fragment = (Fragment) Class.forName(mFragmentClass.getName()).getConstructor().newInstance();
        } catch (Throwable e) {
            throw new RuntimeException("Cannot instantiate fragment " + mFragmentClass.getName(), e);
        }
        
        // An empty or null list still passes a null object to setFragmentArguments.
        setFragmentArguments((FRAGMENT_CLASS) fragment, bundle, getCount()>0?mObjects.get(position):null);
    	
    	return (FRAGMENT_CLASS) fragment;
	}

    /**
	 * Gets the number of items
	 */
	@Override
	public int getCount () {
        return (mObjects==null?0:mObjects.size());
	}

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so inserts and removes show up in the pages.
        return POSITION_NONE;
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

        // Changes to a null list are ignored and no change is announced.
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
