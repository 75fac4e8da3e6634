/*
 * Maps expandable-list positions onto a map by walking its key set: group n is the nth key in
 * iteration order, and its children are the collection stored under that key. Rows come from
 * PowerAdapterUtils.getView, which reuses a convertView of the right class. Subclasses fill the
 * rows through setGroupViewData and setChildViewData.
 */
package com.lorretor.android.poweradapter.expandable;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lorretor.android.poweradapter.PowerAdapterUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Expandable list over a map: each key is a group, shown in the map's iteration order, and its
 * collection holds the group's children. Group and child rows are built from one view class each.
 */
public abstract class PowerExpandableCollectionViewAdapter<MAP_CLASS extends Map<GROUP_CLASS, COLLECTION_CLASS>, COLLECTION_CLASS extends Collection<CHILD_CLASS>, GROUP_CLASS, CHILD_CLASS, GROUP_VIEW extends View, CHILD_VIEW extends View>
        extends BaseExpandableListAdapter {

    /**
     * Subclasses set this; while it is null there are no groups. Group positions depend only on
     * the key set's iteration order, so a map whose keys change can move groups to other
     * positions.
     */
    protected MAP_CLASS mMap;

    private Class<GROUP_VIEW> mGroupViewClass;
    private Class<CHILD_VIEW> mChildViewClass;

    public PowerExpandableCollectionViewAdapter(Class<GROUP_VIEW> groupViewClass, Class<CHILD_VIEW> childViewClass) {
        mGroupViewClass = groupViewClass;
        mChildViewClass = childViewClass;
    }

    public abstract void setGroupViewData(int groupPosition, GROUP_VIEW view, GROUP_CLASS group, boolean isExpanded);

    public abstract void setChildViewData(int groupPosition, int childPosition, CHILD_VIEW view, CHILD_CLASS child, boolean isLastChild);

    @Override
    public int getGroupCount() {
        return mMap == null ? 0 : mMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        COLLECTION_CLASS children = getChildren(groupPosition);
        return children == null ? 0 : children.size();
    }

    /**
     * The key at the position in the map's iteration order.
     */
    @Override
    public GROUP_CLASS getGroup(int groupPosition) {
        // Checking first reports the real group count instead of a NoSuchElementException from the
        // iterator. With a null map the count is 0, so every position throws here.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("Group " + groupPosition + " from " + getGroupCount() + " groups");
        }
        Iterator<GROUP_CLASS> keys = mMap.keySet().iterator();
        // This skips groupPosition keys; for example, position 2 skips two keys and returns the
        // third, so the cost grows with the position.
        for (int i = 0; i < groupPosition; i++) {
            keys.next();
        }
        return keys.next();
    }

    public COLLECTION_CLASS getChildren(int groupPosition) {
        // A key mapped to null gives null here, and getChildrenCount then reports 0 children.
        return mMap.get(getGroup(groupPosition));
    }

    @Override
    public CHILD_CLASS getChild(int groupPosition, int childPosition) {
        COLLECTION_CLASS children = getChildren(groupPosition);
        // A List is indexed directly and its get does the bounds check; any other collection is
        // walked like the key set.
        if (children instanceof List) {
            return ((List<CHILD_CLASS>) children).get(childPosition);
        }
        if (childPosition < 0 || childPosition >= children.size()) {
            throw new IndexOutOfBoundsException("Child " + childPosition + " from " + children.size() + " children");
        }
        Iterator<CHILD_CLASS> iterator = children.iterator();
        for (int i = 0; i < childPosition; i++) {
            iterator.next();
        }
        return iterator.next();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, because the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are declared unstable and the list must not use them to track
        // rows across changes.
        return false;
    }

    /**
     * Children are selectable, so an OnChildClickListener of the list gets their clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public GROUP_VIEW getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GROUP_VIEW view = PowerAdapterUtils.getView(mGroupViewClass, parent.getContext(), convertView);
        // getGroup walks the key set again on every bind.
        setGroupViewData(groupPosition, view, getGroup(groupPosition), isExpanded);
        return view;
    }

    @Override
    public CHILD_VIEW getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CHILD_VIEW view = PowerAdapterUtils.getView(mChildViewClass, parent.getContext(), convertView);
        setChildViewData(groupPosition, childPosition, view, getChild(groupPosition, childPosition), isLastChild);
        return view;
    }
}
