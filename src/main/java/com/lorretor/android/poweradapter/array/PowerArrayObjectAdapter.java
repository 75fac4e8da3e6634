package com.lorretor.android.poweradapter.array;

import android.widget.BaseAdapter;

import com.lorretor.android.poweradapter.object.IPowerObjectAdapter;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array-backed adapter whose count comes from realSize, not the backing array length, so spare
 * capacity is never shown as items.
 */
public abstract class PowerArrayObjectAdapter<OBJECT_CLASS> extends BaseAdapter implements IPowerObjectAdapter<OBJECT_CLASS> {
	private OBJECT_CLASS[] mObjects;
	private Class<OBJECT_CLASS> mObjectClass;
	
	/**
     * The minimum amount to increase the capacity by when growing the array.
     */
    private static final int MIN_CAPACITY_INCREMENT = 12;

    /**
     * Number of slots in use at the front of mObjects; inserts and removes shift elements within
     * this range.
     */
    private int size;
	
	/**
     * Current number of elements.
     */
	private int realSize;
	
	public PowerArrayObjectAdapter() {
		
	}
	
	/**
	 * Allocates an empty array with an initial capacity of 12, so items can be inserted before
	 * setObjects is called.
	 */
	@SuppressWarnings("unchecked")
	public PowerArrayObjectAdapter(Class<OBJECT_CLASS> clazz) {
		mObjectClass = clazz;
		mObjects = (OBJECT_CLASS[]) Array.newInstance(clazz, MIN_CAPACITY_INCREMENT);
		size = 0;
        realSize = 0;
	}
	
	public PowerArrayObjectAdapter(OBJECT_CLASS[] array, Class<OBJECT_CLASS> clazz) {
		mObjectClass = clazz;
		setObjects(array);
	}
	
	public void setObjects (OBJECT_CLASS[] array) {
		mObjects = array;
		// A null array gives a count of zero; otherwise every slot of the given array counts as an
		// item.
		size = mObjects==null?0:mObjects.length;
        realSize = size;
	}

    @Override
    public int getCount() {
        return realSize;
    }

	@Override
	public OBJECT_CLASS getItem(int position) {
		// Only the upper bound is checked; a negative position reaches the array access and fails
		// there.
		if (position>=realSize) {
			throw new IndexOutOfBoundsException("Invalid index " + position + " from " + getClass().getName() + ", size is " + realSize);
		}
		
		return mObjects[position];
	}

	@Override
	public long getItemId(int position) {
		if (position>=realSize) {
			throw new IndexOutOfBoundsException("Invalid index " + position + " from " + getClass().getName() + ", size is " + realSize);
		}
		
		return position;
	}
	
	/**
	 * Checks if a object is in the array and returns it's position
	 * 
	 * @param object The object reference to find it's position in the array
	 * @return Returns the position of the object in the array
	 */
	public int getItemPosition(OBJECT_CLASS object) {
		int i=0;
		
		// Walks the used slots only, and calls equals on each element, so a null item in that
		// range throws before a match is reached.
		while (i < size) {
			OBJECT_CLASS obj = mObjects[i];
			if (obj.equals(object)) {
				return i;
			}
			
			++i;
		}
		
		return -1;
	}
	
	@Override
    public void clear() {
        // Clears only the used range; the array keeps its length so later inserts can reuse it.
        final int size = this.size;
        if (size != 0) {
            Arrays.fill(mObjects, 0, size, null);
            this.size = 0;
            realSize = 0;
            this.notifyDataSetChanged();
        }
    }
	
	@Override
	public void removeObject (OBJECT_CLASS object) {
		OBJECT_CLASS[] array = mObjects;
		int count = size;
		if (object != null) {
			for (int i = 0; i < count; i++) {
				if (object.equals(array[i])) {
					// Shifts the tail left over the match, e.g. count 5, match at 1 moves 3
					// elements and nulls slot 4.
					int numMoved = count - i - 1;
			        if (numMoved > 0) {
			            System.arraycopy(array, i + 1, array, i, numMoved);
			        }
			        // The loop index is not stepped back, so after a shift the element moved into
			        // slot i is not tested again.
			        array[--count] = null;
			        size = count;
			        --realSize;
				}
			}
		} else {
			for (int i = 0; i < count; i++) {
				if (array[i] == null) {
					int numMoved = count - i - 1;
		            if (numMoved > 0) {
		                System.arraycopy(array, i + 1, array, i, numMoved);
		            }
		            array[--count] = null;
		            size = count;
		            --realSize;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void insertObject (OBJECT_CLASS object, int index) {
		Object[] array = mObjects;
		int count = size;
		
		// With spare capacity the tail is shifted right by one in place; index must lie between 0
		// and count.
		if (count < array.length) {
			System.arraycopy(array, index, array, index + 1, count - index);
		} else {
			// The new array is built from mObjectClass so its runtime type matches OBJECT_CLASS[];
			// a null class fails here.
			Object[] newArray = (Object[]) Array.newInstance(mObjectClass, newCapacity(count)); 
			System.arraycopy(array, 0, newArray, 0, index);
	        System.arraycopy(array, index, newArray, index + 1, count - index);
			mObjects = (OBJECT_CLASS[]) newArray;
			array = newArray;
		}
		array[index] = object;
        size = ++count;
        ++realSize;
	}
	
	/**
	 * Grows by 12 below 6 slots, otherwise by half: 4 becomes 16, 20 becomes 30.
	 */
	private static int newCapacity(int currentCapacity) {
        int increment = (currentCapacity < (MIN_CAPACITY_INCREMENT / 2) ? 
                MIN_CAPACITY_INCREMENT : currentCapacity >> 1);
        return currentCapacity + increment;
    }
}
