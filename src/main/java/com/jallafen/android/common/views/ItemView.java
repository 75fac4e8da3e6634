package com.jallafen.android.common.views;

import android.content.Context;
import android.widget.FrameLayout;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;

import java.util.Map;

/**
 * Row or header of a ScreenDataSourceAdapter list. A subclass inflates its layout in setupUI and
 * shows the map handed to setData; taps go to the SelectionDelegate given at construction.
 */
public abstract class ItemView extends FrameLayout {

    protected Map<String, Object> data;

    private ScreenDataSourceAdapter.SelectionDelegate selectionDelegate;

    public ItemView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context);
        // Assigned before setupUI, so the delegate is already there during inflation.
        this.selectionDelegate = selectionDelegate;
        setupUI(context);
    }

    /**
     * Runs from the constructor, before the subclass's own field initialisers.
     */
    protected abstract void setupUI(Context context);

    /**
     * Subclasses override this with a raw Map, which matches after erasure; they call super first
     * so getData returns the map.
     */
    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
        return selectionDelegate;
    }

    protected void notifySelectionDelegate(String action, String type, String value) {
        // With no delegate, taps do nothing.
        if (selectionDelegate != null) {
            selectionDelegate.selected(action, type, value);
        }
    }
}
