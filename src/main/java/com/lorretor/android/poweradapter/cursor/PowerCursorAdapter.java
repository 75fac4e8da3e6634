package com.lorretor.android.poweradapter.cursor;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lorretor.android.poweradapter.PowerAdapterUtils;
import com.lorretor.android.poweradapter.setter.IPowerCursorViewSetter;

/**
 * Cursor adapter that builds rows of one view class and hands each row its cursor if the view
 * accepts it.
 */
public class PowerCursorAdapter<VIEW_CLASS extends View> extends CursorAdapter{
	private Class<VIEW_CLASS> mViewClass;
	
	public PowerCursorAdapter(Class<VIEW_CLASS> viewClass, Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		
		mViewClass = viewClass;
	}
	
	public PowerCursorAdapter(Class<VIEW_CLASS> viewClass, Context context, Cursor c, int flags) {
		super(context, c, flags);
		
		mViewClass = viewClass;
	}
	
	@Override
	public VIEW_CLASS newView(Context context, Cursor cursor, ViewGroup parent) {
		// A new view is filled at once as well as in bindView, so the same row data may be set
		// twice.
		VIEW_CLASS view = instantiateView(context, cursor);
		setViewData(view, cursor);
		return view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Views come only from newView, so the cast to VIEW_CLASS holds for recycled views.
		setViewData((VIEW_CLASS) view, cursor);
	}
	
	/**
	 * Sets the data into the record and set it's content
	 * 
	 * @param view The view to create and load the data
	 * @param cursor The cursor to query the data
	 */
	protected void setViewData(VIEW_CLASS view, Cursor cursor) {
		if (view instanceof IPowerCursorViewSetter) {
			((IPowerCursorViewSetter) view).setCursor(cursor);
		}
	}
	
	/**
	 * Instantiate the class from its constructor
	 * 
	 * @param context The context to instantiate the class
	 * @return The instantiated view
	 */
	protected VIEW_CLASS instantiateView(Context context, Cursor cursor) {
		// The cursor is not used when building the view; it only reaches the view through
		// setViewData.
		return PowerAdapterUtils.<VIEW_CLASS>getView(mViewClass, context, null);
	}
}
