package com.jallafen.android.common.adapters;

import android.view.View;

import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * PowerObjectViewAdapter that can narrow its rows to the objects matching a search query.
 */
public class PowerObjectViewFilterAdapter<OBJECT_CLASS extends PowerObjectViewFilterAdapter.Filterable, VIEW_CLASS extends View>
        extends PowerObjectViewAdapter<List<OBJECT_CLASS>, OBJECT_CLASS, VIEW_CLASS> {

    /**
     * An object that tells whether it matches a search query.
     */
    public interface Filterable {
        boolean filter(String query);
    }

    private List<OBJECT_CLASS> mAllObjects;

    public PowerObjectViewFilterAdapter(Class<VIEW_CLASS> viewClass, List<OBJECT_CLASS> objects) {
        super(viewClass);
        // The full list is kept by reference. Every filter starts from it, so a shorter query
        // widens the rows again.
        mAllObjects = objects;
        setObjects(objects);
    }

    /**
     * Shows the objects matching the query; an empty or null query shows them all.
     */
    public void filter(String query) {
        // With no full list, the rows stay null whatever the query.
        if (query == null || query.length() == 0 || mAllObjects == null) {
            setObjects(mAllObjects);
        } else {
            // A new list, so the full list is never changed by filtering.
            List<OBJECT_CLASS> matches = new ArrayList<OBJECT_CLASS>();
            for (OBJECT_CLASS object : mAllObjects) {
                // Matching is each object's own rule, case handling included.
                if (object.filter(query)) {
                    matches.add(object);
                }
            }
            setObjects(matches);
        }
        notifyDataSetChanged();
    }
}
