/*
 * Base for Android list adapters backed by a TypedArray, where the item class given at
 * construction picks which TypedArray getter reads each position. getItem maps that class to a
 * getter and wraps ints and floats in the small holder classes below, so resource ids, dimensions,
 * pixel offsets, pixel sizes and layout dimensions can be told apart by type. getItemId returns
 * the entry's resource id. A TypedArray must be set, through the constructor or setTypedArray,
 * before getCount, getItem or getItemId run, since all of them read it without a null check.
 */
package com.lorretor.android.poweradapter;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.BaseAdapter;

public abstract class PowerTypedArrayAdapter<OBJECT_CLASS> extends BaseAdapter {

	private TypedArray mArray;
	private Class<OBJECT_CLASS> mObjectClass;

	public PowerTypedArrayAdapter(Class<OBJECT_CLASS> containerClass) {
		mObjectClass = containerClass;
	}

	public PowerTypedArrayAdapter(Class<OBJECT_CLASS> containerClass, TypedArray a) {
		setTypedArray(a);
		mObjectClass = containerClass;
	}

	/**
	 * Replaces the source without calling notifyDataSetChanged, so callers must do that if views
	 * are already shown.
	 */
	public void setTypedArray(TypedArray a) {
		mArray = a;
	}

	@Override
	public int getCount() {
		return mArray.length();
	}

	@SuppressWarnings("unchecked")
	@Override
	public OBJECT_CLASS getItem(int position) {
		// isAssignableFrom asks whether the stored class is a supertype of each candidate, so
		// order matters: an Object adapter matches String first and always gets strings, while a
		// LayoutDimension adapter skips the ResourceInteger branch and reaches its own.
		if ( mObjectClass.isAssignableFrom( String.class ) ) {
			return (OBJECT_CLASS) mArray.getString( position );
		} else if ( mObjectClass.isAssignableFrom( Integer.class ) ) {
			// Entries that are missing or cannot be converted come back as 0, 0f or false rather
			// than null.
			return (OBJECT_CLASS) (Integer) mArray.getInteger( position, 0 );
		} else if ( mObjectClass.isAssignableFrom( ResourceInteger.class ) ) {
			return (OBJECT_CLASS) ResourceInteger.valueOf( mArray.getResourceId( position, 0 ) );
		} else if ( mObjectClass.isAssignableFrom( Float.class ) ) {
			return (OBJECT_CLASS) (Float) mArray.getFloat( position, 0 );
		} else if ( mObjectClass.isAssignableFrom( Boolean.class ) ) {
			return (OBJECT_CLASS) (Boolean) mArray.getBoolean( position, false );
		} else if ( mObjectClass.isAssignableFrom( Color.class ) ) {
			// Color only selects the branch; the item is a boxed Integer holding the packed color,
			// not a Color instance.
			return (OBJECT_CLASS) (Integer) mArray.getColor( position, 0 );
		} else if ( mObjectClass.isAssignableFrom( ColorStateList.class ) ) {
			return (OBJECT_CLASS) mArray.getColorStateList( position );
		} else if ( mObjectClass.isAssignableFrom( Dimension.class ) ) {
			return (OBJECT_CLASS) Dimension.valueOf( mArray.getDimension( position, 0f ) );
		} else if ( mObjectClass.isAssignableFrom( DimensionPixelOffset.class ) ) {
			return (OBJECT_CLASS) DimensionPixelOffset.valueOf( mArray.getDimensionPixelOffset( position, 0 ) );
		} else if ( mObjectClass.isAssignableFrom( DimensionPixelSize.class ) ) {
			return (OBJECT_CLASS) DimensionPixelSize.valueOf( mArray.getDimensionPixelSize( position, 0 ) );
		} else if ( mObjectClass.isAssignableFrom( LayoutDimension.class ) ) {
			return (OBJECT_CLASS) LayoutDimension.valueOf( mArray.getLayoutDimension( position, 0 ) );
		} else if ( mObjectClass.isAssignableFrom( CharSequence[].class ) ) {
			return (OBJECT_CLASS) mArray.getTextArray( position );
		} else if ( mObjectClass.isAssignableFrom( TypedValue.class ) ) {
			TypedValue value = new TypedValue();
			// getValue returns false when the index holds no data, which gives null.
			if ( mArray.getValue( position, value ) == true ) {
				return (OBJECT_CLASS) value;
			}
			// There was an issue getting the data at the position or at the index
			return null;
		}
		// if we guess wrong just return null
		return null;
	}

	/**
	 * Linear search using equals, returning -1 when nothing matches; a null item met before the
	 * match throws NullPointerException.
	 */
	public int getItemPosition(OBJECT_CLASS object) {
		int count = getCount();
		for (int i = 0; i < count; ++i) {
			if ( getItem( i ).equals( object ) ) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public long getItemId(int position) {
		// An entry that is not a resource reference gets id 0, so such entries all share that id.
		return mArray.getResourceId( position, 0 );
	}

	/**
	 * Holds the float from getDimension, already converted to pixels with the display metrics; the
	 * String constructor throws NumberFormatException on text that is not a number.
	 */
	public static class Dimension {
		private Float mValue;

		public Dimension(float value) {
			mValue = value;
		}

		public Dimension(String value) throws NumberFormatException {
			mValue = Float.valueOf( value );
		}

		public static Dimension valueOf(float value) {
			return new Dimension( value );
		}

		public Float toFloat() {
			return mValue;
		}

	}

	/**
	 * Holds a layout size, which may also be the MATCH_PARENT or WRAP_CONTENT constant.
	 */
	public static class LayoutDimension extends ResourceInteger {

		public LayoutDimension(int value) {
			super( value );
		}

		public LayoutDimension(String value) throws NumberFormatException {
			super( value );
		}

		public static LayoutDimension valueOf(int value) {
			return new LayoutDimension( value );
		}

	}

	/**
	 * Holds a pixel size, rounded, and at least 1 for any non-zero dimension.
	 */
	public static class DimensionPixelSize extends ResourceInteger {

		public DimensionPixelSize(int value) {
			super( value );
		}

		public DimensionPixelSize(String value) throws NumberFormatException {
			super( value );
		}

		public static DimensionPixelSize valueOf(int value) {
			return new DimensionPixelSize( value );
		}

	}

	/**
	 * Holds a pixel offset, truncated toward zero.
	 */
	public static class DimensionPixelOffset extends ResourceInteger {

		public DimensionPixelOffset(int value) {
			super( value );
		}

		public DimensionPixelOffset(String value) throws NumberFormatException {
			super( value );
		}

		public static DimensionPixelOffset valueOf(int value) {
			return new DimensionPixelOffset( value );
		}

	}

	/**
	 * Boxes an int so the type carries its meaning; the subclasses add no state and differ only in
	 * the getter getItem uses.
	 */
	public static class ResourceInteger {
		private Integer mValue;

		public ResourceInteger(int value) {
			mValue = value;
		}

		public ResourceInteger(String value) throws NumberFormatException {
			mValue = Integer.valueOf( value );
		}

		public static ResourceInteger valueOf(int value) {
			return new ResourceInteger( value );
		}

		public Integer toInt() {
			return mValue;
		}
	}
}
